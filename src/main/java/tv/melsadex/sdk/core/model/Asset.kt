/*
 * Reads an asset's fields from JSON at construction. fromJson picks VideoAsset for the type
 * "VIDEO", and a type outside AssetType makes valueOf throw.
 */
package tv.melsadex.sdk.core.model

import org.json.JSONObject

/**
 * One asset of an ad: its id, type and, when it has them, its text and URL.
 */
open class Asset internal constructor(internal val json: JSONObject) {
    val id = json.getInt("id")
    val type = AssetType.valueOf(json.getString("type"))
    /**
     * Absent or empty text and url both become null.
     */
    val text: String? = json.optString("text").ifEmpty { null }
    val url: String? = json.optString("url").ifEmpty { null }

    internal companion object {
        fun fromJson(json: JSONObject): Asset =
            if (json.getString("type") == AssetType.VIDEO.name) VideoAsset(json) else Asset(json)
    }
}
