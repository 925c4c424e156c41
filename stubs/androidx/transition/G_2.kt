// Stand-in for an obfuscated androidx transition class: d() counts its calls.
package androidx.transition

class G_2 {
    var calls = 0

    fun d() {
        calls++
    }
}
