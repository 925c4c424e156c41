/*
 * Models a store's cache as a sealed set of states, each carrying a version, with EmptyState fixed
 * at version 0. ValueStore exposes a stored value as a stream plus an update that applies a
 * transform.
 */
package store

import app.profile.Stream

/** The state of a store's cached value; [version] tells newer data from older. */
sealed class StoreState<out T>(val version: Int)

/** Nothing read yet. */
object EmptyState : StoreState<Nothing>(0)

class DataState<T>(val value: T, version: Int) : StoreState<T>(version)

/** Reading failed. */
class FailedState(version: Int) : StoreState<Nothing>(version)

/** The store is closed. */
class FinalState(version: Int) : StoreState<Nothing>(version)

/** A stored value: its [data] stream, and [update], which stores and returns what transform makes of it. */
interface ValueStore<T> {
    val data: Stream<T>

    suspend fun update(transform: suspend (T) -> T): T
}
