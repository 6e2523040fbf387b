/*
 * Builds a MelsadexPlatformView for each Flutter view id. It hands over the application context
 * rather than the context passed to create, together with the shared messenger and the raw
 * creation arguments.
 */
package com.example.nxd_app

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

internal class MelsadexViewFactory(private val messenger: BinaryMessenger) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, id: Int, args: Any?): PlatformView {
        return MelsadexPlatformView(context.applicationContext,
            messenger,
            id,
            args)
    }
}
