/*
 * Statement run as written; its value is returned only if it assigns result.
 */
package tv.melsadex.sdk.bridge

internal data class JsCommand(override val stringJS: String) : JsCall()
