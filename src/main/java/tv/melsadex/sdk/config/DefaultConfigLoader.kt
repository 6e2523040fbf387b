/*
 * Reads the bundled default-config asset as text and parses it, failing if parsing yields null.
 */
package tv.melsadex.sdk.config

import android.content.Context

import tv.melsadex.sdk.utils.remoteConfig.model.Config

fun loadDefaultConfig(context: Context): Config {
    val jsonText =
        context.assets.open("melsadex_default_config.json").bufferedReader().use { it.readText() }
    return Config.fromJson(jsonText)!!
}
