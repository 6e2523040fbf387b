/*
 * Value holder for the creative ratio and the header and footer heights, plus the slot ratio they
 * yield.
 */
package tv.melsadex.sdk

/**
 * The creative's width/height ratio and the heights in px of the header and footer the in-read
 * view adds above and below it.
 */
class AdRatio(val creativeRatio: Float, val titleHeight: Int, val sponsoredHeight: Int) {

    /**
     * Width over height of the whole slot for the given width in px: the creative's height plus
     * header and footer. E.g. ratio 2, header 20, footer 30, width 400: 400 / (200 + 50) = 1.6.
     * A width of 0 (not laid out yet) gives the creative ratio.
     */
    fun getAdSlotRatio(width: Int): Float {
        // Negative widths also return the creative ratio.
        if (width <= 0) return creativeRatio
        return width / (width / creativeRatio + titleHeight + sponsoredHeight)
    }
}
