package tv.melsadex.sdk.engine.bridges

/**
 * An object the SDK exposes to a script engine under a name.
 */
interface BridgeInterface
