package tv.melsadex.sdk.renderer

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * The text view of the ad footer.
 */
class RichTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs)
