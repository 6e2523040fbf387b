/*
 * Builds the four bridges once, when constructed. App details are read from the package manager at
 * that moment and served unchanged afterwards.
 */
package tv.melsadex.sdk.engine.bridges

import android.content.Context
import android.os.Build
import tv.melsadex.sdk.MelsadexSDK

/**
 * What the SDK tells about the app, the device and itself, and its network access.
 */
class Bridges internal constructor(context: Context) {
    val application: ApplicationBridgeInterface = ApplicationBridge(context)
    val device: DeviceBridgeInterface = DeviceBridge()
    val sdk: SDKBridgeInterface = SDKBridge()
    /**
     * NetworkBridge holds no state, so this one instance serves every call.
     */
    val network: NetworkBridgeInterface = NetworkBridge()

    private class ApplicationBridge(context: Context) : ApplicationBridgeInterface {
        private val name = context.applicationInfo.loadLabel(context.packageManager).toString()
        private val bundleId = context.packageName
        // A null versionName becomes an empty string rather than null.
        private val version = context.packageManager.getPackageInfo(bundleId, 0).versionName.orEmpty()

        override fun name() = name
        override fun bundleId() = bundleId
        override fun version() = version
    }

    private class DeviceBridge : DeviceBridgeInterface {
        override fun os() = "Android"
        /**
         * The user-visible release string, such as "14", not the API level.
         */
        override fun osVersion(): String = Build.VERSION.RELEASE
    }

    /** No mediation layer sits between the host and the SDK. */
    private class SDKBridge : SDKBridgeInterface {
        override fun version() = MelsadexSDK.VERSION
        override fun mediator() = ""
    }
}
