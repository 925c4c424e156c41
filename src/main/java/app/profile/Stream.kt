/*
 * Sets the contract the stream code shares: collect suspends while it hands each value to the
 * collector's suspending emit. ForwardingCollector relays every value to another collector
 * unchanged.
 */
package app.profile

/** A cold stream of values, handed one by one to a collector. */
interface Stream<out T> {
    suspend fun collect(collector: StreamCollector<T>)
}

/** Receives the values of a [Stream]. */
fun interface StreamCollector<in T> {
    suspend fun emit(value: T)
}

/** Marks a class that works on streams; it adds no members. */
interface StreamOperator

/** Passes each value on to [downstream]. */
class ForwardingCollector(
    @Suppress("UNUSED_PARAMETER") kind: Int,
    private val downstream: StreamCollector<Any?>,
) : StreamCollector<Any?> {

    override suspend fun emit(value: Any?) = downstream.emit(value)
}
