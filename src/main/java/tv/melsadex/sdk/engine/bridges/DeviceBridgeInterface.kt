/*
 * The operating system name and release string that Bridges reports.
 */
package tv.melsadex.sdk.engine.bridges

interface DeviceBridgeInterface {
    fun os(): String
    fun osVersion(): String
}
