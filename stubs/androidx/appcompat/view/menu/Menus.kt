// Stand-ins for appcompat's obfuscated cascading popup menu classes, with only the members that
// TypedWrapper uses; a submenu that opens is recorded on its menu, a menu that closes marks itself.
package androidx.appcompat.view.menu

import android.os.Handler

import androidx.appcompat.widget.Y0_2

/** A menu. */
class q_2 {
    var opened: t_2? = null
    var closed = false
}

/** A menu item. */
class t_2

/** A showing popup entry; [b] is its menu. */
class i_2(@JvmField val b: q_2)

/** The cascading popup: [g] is its Handler, [i] its showing entries. */
class k(@JvmField val g: Handler, @JvmField val i: List<i_2>)

/** Closes [next]'s menu, if any, and opens [item]'s submenu in [menu]. */
class h_2(
    @Suppress("UNUSED_PARAMETER") listener: Y0_2,
    private val next: i_2?,
    private val item: t_2,
    private val menu: q_2,
) : Runnable {
    override fun run() {
        next?.b?.closed = true
        menu.opened = item
    }
}
