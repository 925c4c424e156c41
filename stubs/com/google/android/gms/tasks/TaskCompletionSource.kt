// Stand-in for Play services' TaskCompletionSource: keeps the result it is given.
package com.google.android.gms.tasks

class TaskCompletionSource<T> {
    /** Null until the task completes. */
    @Volatile
    var outcome: Result<T>? = null
        private set

    /**
     * A second call here overwrites the result, whereas Play services' setResult throws once the
     * task is complete.
     */
    fun setResult(result: T) {
        outcome = Result.success(result)
    }
}
