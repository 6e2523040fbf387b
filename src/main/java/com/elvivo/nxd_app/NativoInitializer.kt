/*
 * Listens on the "nxd_app/nativo_initializer" channel and handles each "prefetchAd" call. It
 * configures the object returned by m.a.a.a.c() with the context, an event listener and a view
 * holder, then starts a prefetch for the given section URL. Any other method name is answered as
 * not implemented.
 */
package com.elvivo.nxd_app

import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import m.a.a.g.a
import m.a.a.g.h_2

class NativoInitializer(
    context: Context,
    flutterEngine: FlutterEngine
) {
    private val channel : MethodChannel
    /**
     * The log tag is the simple class name, "NativoInitializer".
     */
    private val TAG = javaClass.simpleName

    /**
     * Prefetch outcomes are only logged; the Dart caller gets null once the prefetch has started.
     */
    private val prefetchListener: h_2 = PrefetchListenerAdapter(object : AdPrefetchCallback {
        override fun onPrefetchSuccess(ad: a, sectionUrl: String?) {
            Log.e(TAG, "Nativo Ad prefetch success")
        }

        override fun onPrefetchFailed(sectionUrl: String?) {
            Log.e(TAG, "Nativo Ad prefetch fail")
        }

        override fun onPrefetchStatus(sectionUrl: String?, message: String?) {
        }

        override fun onPrefetchProgress(
            sectionUrl: String?,
            status: Int
        ) {
        }
    })

    init {
        val mMessenger = flutterEngine.dartExecutor.binaryMessenger
        channel = MethodChannel(mMessenger, "nxd_app/nativo_initializer")

        channel.setMethodCallHandler(object :MethodChannel.MethodCallHandler{
            override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                if (call.method == "prefetchAd") {
                    val nativo = m.a.a.a.c()
                    // This is null when Dart omits the "sectionUrl" argument, and it is passed on
                    // unchecked.
                    val sectionUrl = call.argument<String>("sectionUrl")
                    // The whole setup runs again on every prefetchAd call, each time with a new
                    // AdEventListener and a new NativoAdViewHolder but the same shared
                    // prefetchListener.
                    nativo.d(context)
                    nativo.a()
                    nativo.i(AdEventListener())
                    nativo.h(NativoAdViewHolder())
                    nativo.g(sectionUrl, prefetchListener, null)
                    result.success(null)
                } else {
                    result.notImplemented()
                }
            }
        })
    }
}
