/*
 * Keeps the SDK configuration in a private shared-preferences file and refreshes it from a remote
 * JSON document. getConfig returns the cached copy; only when nothing is stored does it load the
 * bundled default and cache that. fetchRemoteConfig requests the remote URL, which the
 * "melsadex.remoteConfig" system property can override, and RemoteConfigCallback writes a
 * successful body into the same cache. A fetched config is therefore only seen by later getConfig
 * calls, never by one already returned.
 */
package tv.melsadex.sdk.config

import android.content.Context
import android.text.TextUtils

import tv.melsadex.sdk.network.HttpCall
import tv.melsadex.sdk.network.HttpCallback
import tv.melsadex.sdk.network.HttpClient
import tv.melsadex.sdk.network.HttpClientFactory
import tv.melsadex.sdk.network.HttpResponse
import tv.melsadex.sdk.utils.logger.MelsadexLog
import tv.melsadex.sdk.utils.remoteConfig.model.Config

internal object ConfigManager {

    /**
     * Null or empty JSON is skipped, so a blank response never overwrites the stored config; the
     * text is parsed and serialized again with Config.toJson before it is stored.
     */
    private fun cacheConfig(context: Context, jsonConfig: String?) {
        if (TextUtils.isEmpty(jsonConfig)) return
        val config = Config.fromJson(jsonConfig!!)
        writeConfigToPrefs(context, config)
    }

    private fun writeConfigToPrefs(context: Context?, config: Config?) {
        if (context == null) {
            return
        }

        // The "MelsadexConfigFile" file and "Config" key must match readCachedConfig or the cache is
        // never read back.
        val editor = context.getSharedPreferences(
            "MelsadexConfigFile",
            Context.MODE_PRIVATE
        ).edit()
        editor.putString("Config", Config.toJson(config))
        editor.apply()
    }

    private fun readCachedConfig(context: Context): Config? {
        val prefs = context.getSharedPreferences("MelsadexConfigFile", Context.MODE_PRIVATE)
        val configString = prefs.getString("Config", null)
        if (configString != null) {
            return Config.fromJson(configString)
        }
        return null
    }

    /**
     * The default is cached right away, so it is read back from preferences on later calls until a
     * remote fetch overwrites it.
     */
    fun getConfig(context: Context): Config {
        var config = readCachedConfig(context)
        if (config == null) {
            config = loadDefaultConfig(context)
            cacheConfig(context, Config.toJson(config))
        }
        return config
    }

    fun fetchRemoteConfig(context: Context?) {
        if (context == null) {
            return
        }

        val httpClientFactory = HttpClientFactory()
        // A new client replaces service on every fetch, dropping any previous one.
        service = httpClientFactory.newClient()

        val builder = httpClientFactory.newBuilder()

        val networkCall =
            builder
                ?.url(System.getProperty("melsadex.remoteConfig", REMOTE_CONFIG_URL))
                ?.build()
                ?.let { request ->
                    service?.newCall(request)
                }

        networkCall?.enqueue(RemoteConfigCallback(context))
    }

    class RemoteConfigCallback(private val context: Context) : HttpCallback {

        override fun onSuccess(networkCall: HttpCall, response: HttpResponse) {
            // Only a successful response is read and cached; both branches yield the body, so it
            // is closed once at the end whatever the status.
            var responseBody = if (!response.isSuccessful) {
                response.body()
            } else {
                var body = response.body()

                val json = String(body.bytes())
                cacheConfig(context, json)

                body
            }

            responseBody.close()
        }

        override fun onFailure(networkCall: HttpCall?, e: java.lang.Exception) {
            MelsadexLog.w(
                "ConfigManager",
                "Could not load remote config: " + e
                    .toString() + "  at " + REMOTE_CONFIG_URL
            )
        }
    }

    private var service: HttpClient? = null

    private const val REMOTE_CONFIG_URL = "https://cdn.adsdk.example/media/sdk/1.0.3/remote_config_v5.json"
}
