/*
 * The player page hook: studio features run script through it and report failures to it.
 */
package tv.melsadex.sdk.core.components.player.adplayer.studio

/**
 * The player page the studio features talk to.
 */
interface StudioCallback {
    fun evaluateJavascript(script: String)

    fun onStudioError(exception: Exception)
}
