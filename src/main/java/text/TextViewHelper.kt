package text

import android.widget.TextView

/** The helper kept for a text view. */
class TextViewHelper(@Suppress("UNUSED_PARAMETER") view: TextView)
