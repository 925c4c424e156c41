// Stand-in for androidx's NestedScrollView, whose obfuscated field e is its OverScroller.
package androidx.core.widget

import android.content.Context
import android.widget.FrameLayout
import android.widget.OverScroller

class NestedScrollView(context: Context) : FrameLayout(context) {
    @JvmField
    val e = OverScroller(context)
}
