package tv.melsadex.sdk

/**
 * Settings of one ad request.
 */
class AdRequestSettings
