/*
 * Settings of a placement, made only through fromMap because the constructor is private.
 */
package tv.melsadex.sdk

/**
 * Settings of one placement. The host's creation map also carries the placement id, which is
 * given to the SDK on its own.
 */
class AdPlacementSettings private constructor() {
    companion object {
        @JvmStatic
        fun fromMap(params: Map<String, Any>): AdPlacementSettings = AdPlacementSettings()
    }
}
