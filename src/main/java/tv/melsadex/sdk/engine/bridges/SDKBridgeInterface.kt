/*
 * The SDK version and mediator name; Bridges reports an empty mediator.
 */
package tv.melsadex.sdk.engine.bridges

interface SDKBridgeInterface {
    fun version(): String
    fun mediator(): String
}
