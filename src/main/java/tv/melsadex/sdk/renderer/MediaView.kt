package tv.melsadex.sdk.renderer

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The container the player component attaches its web view to.
 */
class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
