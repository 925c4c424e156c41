/*
 * Turns a service's one-way callback transaction into a task result: the answer completes the
 * caller's TaskCompletionSource, and subclasses only choose how to read it.
 */
package callbacks

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

import com.google.android.gms.tasks.TaskCompletionSource

/** The Binder a service answers on: transaction 1 carries the answer, which completes [source]. */
open class ResultBinder(private val source: TaskCompletionSource<Any?>) : Binder(), IInterface {

    override fun asBinder(): IBinder = this

    /** Reads the answer; a string unless a subclass reads otherwise. */
    protected open fun readAnswer(data: Parcel): Any? = data.readString()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 1) {
            // Other codes fall through to Binder's own handling, which covers system transactions
            // such as interface queries.
            return super.onTransact(code, data, reply, flags)
        }
        source.setResult(readAnswer(data))
        return true
    }
}
