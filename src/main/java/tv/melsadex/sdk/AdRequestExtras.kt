package tv.melsadex.sdk

/**
 * Extras of one ad request; the two-argument requestAd forms use an empty one.
 */
class AdRequestExtras
