/*
 * Extends DataHolder with a readable current value, typed only as Any.
 */
package app.profile

interface StateHolder<T> : DataHolder<T> {
    val value: Any
}
