/*
 * Sealed base for the two kinds of JavaScript snippet the engine runs.
 */
package tv.melsadex.sdk.bridge

internal sealed class JsCall {
    abstract val stringJS: String
}
