/*
 * Holds a player error as an id and a message for Moshi JSON, with one shared fallback instance.
 */
package tv.melsadex.sdk.core.components.player

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PlayerError(val id: Int, val message: String) {

    companion object {
        private val UNDEFINED = PlayerError(900, "Undefined Error")

        fun getUndefinedError(): PlayerError {
            return UNDEFINED
        }
    }
}
