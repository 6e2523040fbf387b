/*
 * Parses an ad unit's JSON eagerly. A missing or malformed "assets" array, or any bad asset,
 * throws; a missing or empty clickUrl becomes null.
 */
package tv.melsadex.sdk.core.model

import org.json.JSONObject

/**
 * An ad unit as the ad server sends it: its assets and the page a click opens.
 */
class Ad private constructor(internal val json: JSONObject) {
    val assets: List<Asset> =
        json.getJSONArray("assets").let { array -> (0 until array.length()).map { Asset.fromJson(array.getJSONObject(it)) } }
    val clickUrl: String? = json.optString("clickUrl").ifEmpty { null }

    companion object {
        /**
         * Throws on text that is not an ad unit.
         */
        fun fromJson(adUnit: String) = Ad(JSONObject(adUnit))
    }
}
