/*
 * Guards a collector so that a producer may emit only from the collecting coroutine and only while
 * collect runs. StreamNulls.NULL gives state holders a marker for null that no other value can
 * equal by identity.
 */
package streams

import app.profile.StreamCollector

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

object StreamNulls {
    /** Kept by a state holder in place of null. */
    @JvmField
    val NULL = Any()
}

/**
 * Passes each value on to [collector], but only from the collecting coroutine, whose [context]
 * it is given, and only until [releaseIntercepted].
 */
class SafeStreamCollector(
    private val collector: StreamCollector<Any?>,
    private val context: CoroutineContext,
) : StreamCollector<Any?> {

    @Volatile
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "emit after the block returned" }
        // Compares whole coroutine contexts, so an emit from a launched child, whose Job differs,
        // fails here.
        check(coroutineContext == context) { "emit from another coroutine" }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}
