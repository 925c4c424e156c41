// Stand-in for appcompat's obfuscated menu-item hover listener: c on enter, m on exit.
package androidx.appcompat.widget

import androidx.appcompat.view.menu.q_2
import androidx.appcompat.view.menu.t_2

interface Y0_2 {
    fun c(menu: q_2, item: t_2)

    fun m(menu: q_2, item: t_2)
}
