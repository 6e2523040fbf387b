/*
 * Expression whose value the engine assigns to result and returns.
 */
package tv.melsadex.sdk.bridge

internal data class JsQuery(override val stringJS: String) : JsCall()
