// Stand-ins for Play services: BaseGmsClient, given the service's proxy in place of a connection,
// and LocalService, a service as a local Binder that answers on the callback binder (transaction
// 1) and sends a refusal back as an exception in the reply.
package com.google.android.gms.common.internal

import android.content.Context
import android.os.Binder
import android.os.IBinder
import android.os.Parcel

open class BaseGmsClient<T>(val context: Context, val service: T)

abstract class LocalService(private val descriptor: String) : Binder() {

    /** Reads the request of transaction [code] and writes the answer. */
    protected abstract fun serve(code: Int, data: Parcel, answer: Parcel)

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        data.enforceInterface(descriptor)
        val callback = data.readStrongBinder()
        val answer = Parcel.obtain()
        try {
            serve(code, data, answer)
            answer.setDataPosition(0)
            callback.transact(1, answer, null, IBinder.FLAG_ONEWAY)
            reply?.writeNoException()
        } catch (e: IllegalArgumentException) {
            reply?.writeException(e)
        } finally {
            answer.recycle()
        }
        return true
    }
}
