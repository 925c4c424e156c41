/*
 * Layers the identity calls on the Block Store plumbing. IdentityProxy only renames the proxy's
 * token and transact helpers, and IdentityService binds them to the identity descriptor.
 * IdentityCallback completes its task with the service's string answer through ResultBinder's
 * default reading.
 */
package identity

import android.content.Context
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable

import blockstore.BlockstoreParcels
import blockstore.BlockstoreProxy

import callbacks.ResultBinder

import com.google.android.gms.common.internal.BaseGmsClient
import com.google.android.gms.tasks.TaskCompletionSource

/** An identity request; [value] is the string sent to the service. */
class IdentityRequest(val value: String)

/** Completes source with the identity service's answer to the request. */
class IdentityCallback(@Suppress("UNUSED_PARAMETER") request: IdentityRequest, source: TaskCompletionSource<Any?>) :
    ResultBinder(source)

/** A remote service's proxy under the names that identity calls use. */
open class IdentityProxy(remote: IBinder, descriptor: String) : BlockstoreProxy(remote, descriptor) {

    fun obtainRequestParcel(): Parcel = obtainAndWriteInterfaceToken()

    /**
     * Like the method it wraps, this recycles data and rethrows an exception the service sends
     * back in the reply.
     */
    fun transactVoid(code: Int, data: Parcel) = transactAndReadExceptionReturnVoid(code, data)
}

class IdentityService(remote: IBinder) :
    IdentityProxy(remote, "com.google.android.gms.auth.api.identity.internal.IIdentityService")

class IdentityClient(context: Context, remote: IBinder) :
    BaseGmsClient<IdentityService>(context, IdentityService(remote))

object IdentityParcels {
    /**
     * Delegates so that identity requests use the same layout as Block Store ones: 1 then the
     * object, or 0 for null.
     */
    @JvmStatic
    fun writeParcelable(parcel: Parcel, value: Parcelable?) = BlockstoreParcels.writeTypedObject(parcel, value)
}
