/*
 * Keeps one value in an atomic reference, with null stored as the StreamNulls sentinel, and emits
 * that value once for each collect call.
 */
package app.profile

import java.util.concurrent.atomic.AtomicReference

import streams.StreamNulls

/** A state holder whose value is swapped by [compareAndSet]; null is kept as [StreamNulls.NULL]. */
class MutableStateHolder<T>(initial: T) : StateHolder<T> {

    private val state = AtomicReference<Any>(initial ?: StreamNulls.NULL)

    /**
     * May return StreamNulls.NULL rather than null. compareAndSet compares by identity, so pass
     * back this exact object as expect.
     */
    override val value: Any
        get() = state.get()

    /** Replaces the value with [update] only while it is still [expect]. */
    fun compareAndSet(expect: Any, update: Any): Boolean = state.compareAndSet(expect, update)

    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: StreamCollector<T>) {
        collector.emit(state.get().takeIf { it !== StreamNulls.NULL } as T)
    }
}
