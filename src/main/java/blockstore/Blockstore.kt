/*
 * Builds the caller's side of the Block Store binder calls. A proxy writes the interface token
 * into a request parcel, sends it synchronously and rethrows any exception the reply carries. The
 * ResultBinder subclasses decode the answer each kind of call gets back: a stored byte count, a
 * map of found bytes, or a delete flag.
 */
package blockstore

import android.content.Context
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable

import callbacks.ResultBinder

import com.google.android.gms.common.internal.BaseGmsClient
import com.google.android.gms.tasks.TaskCompletionSource

/** The caller's side of a remote service that [remote] serves under [descriptor]. */
open class BlockstoreProxy(private val remote: IBinder, private val descriptor: String) : IInterface {

    override fun asBinder(): IBinder = remote

    /**
     * The parcel is not recycled here; passing it to transactAndReadExceptionReturnVoid recycles
     * it.
     */
    fun obtainAndWriteInterfaceToken(): Parcel = Parcel.obtain().apply { writeInterfaceToken(descriptor) }

    /** Sends [data], rethrows an exception that the reply carries, and recycles both parcels. */
    fun transactAndReadExceptionReturnVoid(code: Int, data: Parcel) {
        val reply = Parcel.obtain()
        try {
            // Flags 0 makes the call synchronous, so reply already holds the service's status when
            // transact returns.
            remote.transact(code, data, reply, 0)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
}

class BlockstoreService(remote: IBinder) :
    BlockstoreProxy(remote, "com.google.android.gms.auth.blockstore.internal.IBlockstoreService")

class BlockstoreServiceClient(context: Context, remote: IBinder) :
    BaseGmsClient<BlockstoreService>(context, BlockstoreService(remote))

object BlockstoreParcels {
    /** Writes 1 then [value], or 0 for null. */
    @JvmStatic
    fun writeTypedObject(parcel: Parcel, value: Parcelable?) {
        // The 1 or 0 flag lets the reader tell a present object from null before it reads any
        // fields.
        parcel.writeInt(if (value == null) 0 else 1)
        value?.writeToParcel(parcel, 0)
    }
}

/** Completes source with the number of bytes stored. */
class StoreBytesCallback(source: TaskCompletionSource<Any?>) : ResultBinder(source) {
    /**
     * Reads the int the service wrote as its answer, for example 3 after storing three bytes.
     */
    override fun readAnswer(data: Parcel): Any? = data.readInt()
}

/** Completes source with the bytes found, by key. */
class RetrieveBytesCallback(@Suppress("UNUSED_PARAMETER") kind: Int, source: TaskCompletionSource<Any?>) :
    ResultBinder(source) {
    @Suppress("DEPRECATION")
    override fun readAnswer(data: Parcel): Any? = data.readHashMap(null)
}

/** Completes source with whether anything was deleted. */
class DeleteBytesCallback(source: TaskCompletionSource<Any?>) : ResultBinder(source) {
    override fun readAnswer(data: Parcel): Any? = data.readBoolean()
}
