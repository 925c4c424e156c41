// Stand-in for Play services' RemoteCall: a call run on a connected client.
package com.google.android.gms.common.api.internal

import com.google.android.gms.tasks.TaskCompletionSource

fun interface RemoteCall<A, R> {
    fun accept(client: A, source: TaskCompletionSource<R>)
}
