/*
 * Marks a stream of T as a data holder, adding no members of its own.
 */
package app.profile

interface DataHolder<T> : Stream<T>
