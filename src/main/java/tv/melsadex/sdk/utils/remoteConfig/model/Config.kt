/*
 * Reads and writes the remote configuration JSON with org.json. fromJson maps each top-level
 * object to its model class, and toJson writes the same keys back, leaving out null sections and
 * null lists so that a round trip keeps them null. circuitBreaker and internalFeature share the
 * InternalFeature shape of three optional string lists.
 */
package tv.melsadex.sdk.utils.remoteConfig.model

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The SDK's remote configuration. A missing section is null.
 */
class Config(
    val circuitBreaker: InternalFeature?,
    val internalFeature: InternalFeature?,
    val libJsEndpoint: Endpoint?,
    val collector: Collector?,
    val adServerEndpoint: Endpoint?,
) {
    companion object {
        /**
         * Null when the text is not a JSON object.
         */
        fun fromJson(json: String): Config? =
            try {
                // Text that is not a JSON object, or an error inside any section, such as a
                // collector without a numeric sampleRate or without a url, makes the whole config
                // null rather than dropping only that section.
                val obj = JSONObject(json)
                Config(
                    obj.optJSONObject("circuitBreaker")?.let(::feature),
                    obj.optJSONObject("internalFeature")?.let(::feature),
                    obj.optJSONObject("libJsEndpoint")?.let(::endpoint),
                    obj.optJSONObject("collector")?.let { Collector(it.getDouble("sampleRate"), it.getString("url")) },
                    obj.optJSONObject("adServerEndpoint")?.let(::endpoint),
                )
            } catch (e: JSONException) {
                null
            }

        fun toJson(config: Config?): String? = config?.let {
            // putOpt skips null values, which is what drops absent sections and a null endpoint
            // url from the output; a null config gives null, not an empty object.
            JSONObject()
                .putOpt("circuitBreaker", it.circuitBreaker?.let(::json))
                .putOpt("internalFeature", it.internalFeature?.let(::json))
                .putOpt("libJsEndpoint", it.libJsEndpoint?.let { e -> JSONObject().putOpt("url", e.url) })
                .putOpt("adServerEndpoint", it.adServerEndpoint?.let { e -> JSONObject().putOpt("url", e.url) })
                .putOpt("collector", it.collector?.let { c -> JSONObject().put("sampleRate", c.sampleRate).put("url", c.url) })
                .toString()
        }

        /**
         * A missing or empty url gives an Endpoint whose url is null, not an absent Endpoint.
         */
        private fun endpoint(obj: JSONObject) = Endpoint(obj.optString("url").ifEmpty { null })

        private fun feature(obj: JSONObject) = InternalFeature(
            obj.optJSONArray("disabledApps")?.let(::list),
            obj.optJSONArray("disabledSdks")?.let(::list),
            obj.optJSONArray("disabledOs")?.let(::list),
        )

        /**
         * Elements are read in array order with getString, and duplicates are kept.
         */
        private fun list(array: JSONArray) = DisabledList((0 until array.length()).map { array.getString(it) })

        private fun json(feature: InternalFeature) = JSONObject()
            .putOpt("disabledApps", feature.disabledApps?.let { JSONArray(it.values) })
            .putOpt("disabledSdks", feature.disabledSdks?.let { JSONArray(it.values) })
            .putOpt("disabledOs", feature.disabledOs?.let { JSONArray(it.values) })
    }
}

/**
 * Lists of apps ("package", "package@sdkVersion", "package:appVersion"), SDK versions and OS
 * versions ("osVersion@sdkVersion") the feature is disabled for.
 */
class InternalFeature(
    val disabledApps: DisabledList?,
    val disabledSdks: DisabledList?,
    val disabledOs: DisabledList?,
)

class DisabledList(val values: List<String>) {
    fun isDisabled(osVersion: String, sdkVersion: String) = values.contains("$osVersion@$sdkVersion")
}

class Endpoint(val url: String?)

/**
 * Where SumoLogger posts its reports, and the share of SDK instances that send them.
 */
class Collector(val sampleRate: Double, val url: String)
