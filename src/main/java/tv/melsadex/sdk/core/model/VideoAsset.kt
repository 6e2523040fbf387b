/*
 * A video asset whose ratio is computed once at parse time and whose full JSON is kept for the
 * player page.
 */
package tv.melsadex.sdk.core.model

import org.json.JSONObject

/**
 * The ad's video; its width and height give the creative ratio.
 */
class VideoAsset internal constructor(json: JSONObject) : Asset(json) {
    /**
     * 1280 by 720 gives about 1.78; a height of 0 gives Infinity, or NaN when the width is 0 too.
     */
    val creativeRatio = (json.getDouble("width") / json.getDouble("height")).toFloat()

    /** The asset as the player page takes it. */
    fun toJsonString(): String = json.toString()
}
