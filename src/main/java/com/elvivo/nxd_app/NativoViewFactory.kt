/*
 * Creates a NativoAdPlatformView for each Flutter view id. Each view gets the Activity, its
 * creation parameters and a channel named "nativo" plus the id, such as "nativo3" for id 3.
 */
package com.elvivo.nxd_app

import android.app.Activity
import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NativoViewFactory(private val activity: Activity, private val messenger: BinaryMessenger) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    /**
     * This is replaced on every create, so getChannel returns the newest view's channel. Because
     * it is lateinit, reading it before any view has been created throws.
     */
    private lateinit var channel : MethodChannel

    internal fun getChannel() = channel

    override fun create(context: Context, id: Int, args: Any?): PlatformView {
        val creationParams = args as Map<String?, Any?>?
        channel = MethodChannel(messenger, "nativo" + id)
        return NativoAdPlatformView(activity,channel,creationParams)
    }
}
