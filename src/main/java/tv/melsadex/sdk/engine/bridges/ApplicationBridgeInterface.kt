/*
 * The app label, package name and version name that Bridges reports.
 */
package tv.melsadex.sdk.engine.bridges

interface ApplicationBridgeInterface {
    fun name(): String
    fun bundleId(): String
    fun version(): String
}
