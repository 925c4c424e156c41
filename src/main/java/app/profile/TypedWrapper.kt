/*
 * One class plays many unrelated roles, and the integer kind chosen at construction decides which
 * role an instance has. Each method casts payload to the type its role expects, so calling a
 * method that does not match the kind fails at that cast. The convenience constructors pick the
 * kind and build its payload, such as a scope stack, a versioned state holder, an access-ordered
 * map, a wrapped text field or a stream block. The remote-call kinds write the payload request
 * into a parcel for a bound service, and the result comes back through a callback wrapping the
 * TaskCompletionSource. Other roles cover stream collection, compare-and-set state updates,
 * scope-stack checks, profile install result logging, delayed menu scheduling, and a static
 * mapping from network capabilities to transport names.
 */
package app.profile

import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.*
import android.os.Build
import android.os.IInterface
import android.os.Parcel
import android.os.SystemClock
import android.util.Log
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.view.menu.h_2
import androidx.appcompat.view.menu.i_2
import androidx.appcompat.view.menu.k
import androidx.appcompat.view.menu.q_2
import androidx.appcompat.view.menu.t_2
import androidx.appcompat.widget.Y0_2
import androidx.core.widget.NestedScrollView
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller.*

import blockstore.BlockstoreParcels
import blockstore.BlockstoreProxy
import blockstore.BlockstoreService
import blockstore.BlockstoreServiceClient
import blockstore.DeleteBytesCallback
import blockstore.RetrieveBytesCallback
import blockstore.StoreBytesCallback

import callbacks.ResultBinder

import com.google.android.gms.auth.blockstore.DeleteBytesRequest
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest
import com.google.android.gms.auth.blockstore.StoreBytesData
import com.google.android.gms.common.api.ApiMetadata
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.common.internal.BaseGmsClient
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable
import com.google.android.gms.internal.fido.I0_2
import com.google.android.gms.internal.fido.K0_2
import com.google.android.gms.tasks.TaskCompletionSource

import credentials.CredentialOptions

import identity.IdentityCallback
import identity.IdentityClient
import identity.IdentityParcels
import identity.IdentityProxy
import identity.IdentityRequest
import identity.IdentityService

import installer.InstallResultCallback

import metadata.MetadataFactory

import store.DataState
import store.EmptyState
import store.FailedState
import store.FinalState
import store.StoreState
import store.ValueStore

import streams.SafeStreamCollector
import streams.StreamNulls

import text.TextViewHelper

import java.io.IOException
import java.io.Serializable
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.coroutineContext

/**
 * One class for several small callbacks and wrappers: [kind] tells which role an instance
 * plays and [payload] holds the object that role works on.
 */
class TypedWrapper(
    @JvmField val kind: Int,
    @JvmField var payload: Any?,
) : Stream<Any?>, StreamOperator, androidx.core.view.p_2, RemoteCall<Any?, Any?>, Y0_2,
    androidx.core.view.d_2, androidx.core.os.d_2, ValueStore<Any?>, InstallResultCallback {

    /**
     * The api argument is ignored and the parcelable becomes the payload, so the kind passed must
     * be one whose accept branch casts to that parcelable's class, for example 15 with a
     * DeleteBytesRequest.
     */
    constructor(@Suppress("UNUSED_PARAMETER") api: GoogleApi<*>, parcelable: AbstractSafeParcelable, kind: Int)
        : this(kind, parcelable)

    /**
     * Only the kind decides the starting payload: 10 gets the empty scope stack read by
     * currentScope, 11 gets a counter at zero, and 13 gets a holder starting at EmptyState for
     * getState and updateState. Any other kind starts with a null payload, and methods that cast
     * it fail until it is assigned.
     */
    constructor(kind: Int) : this(kind, when (kind) {
        10 -> ArrayDeque<Any?>(16)
        11 -> AtomicInteger(0)
        13 -> MutableStateHolder(EmptyState)
        // The true flag keeps this map in access order, so a read moves an entry to the end and
        // the first entry is the least recently used.
        24 -> LinkedHashMap<Any?, Any?>(0, 0.75f, true)
        else -> null
    })

    constructor(b: Boolean) : this(18, AtomicBoolean(b))

    constructor(view: TextView) : this(22, TextViewHelper(view))

    /**
     * Kind 21 wraps the field in a WrappedStream, which the non-zero branch of collect reads.
     */
    constructor(text: EditText) : this(21, WrappedStream(text))

    /**
     * Kind 0 stores the suspend block that collect runs with a guarded collector.
     */
    constructor(block: suspend (StreamCollector<Any?>) -> Unit) : this(0, block)

    /** Logs the profile install result and hands its code to the receiver. */
    override fun reportResultCode(resultCode: Int, data: Serializable?) {
        // Codes outside this list give an empty message, and that message is still logged.
        val msg = when (resultCode) {
            RESULT_INSTALL_SUCCESS -> "RESULT_INSTALL_SUCCESS"
            RESULT_ALREADY_INSTALLED -> "RESULT_ALREADY_INSTALLED"
            RESULT_UNSUPPORTED_ART_VERSION -> "RESULT_UNSUPPORTED_ART_VERSION"
            RESULT_NOT_WRITABLE -> "RESULT_NOT_WRITABLE"
            RESULT_DESIRED_FORMAT_UNSUPPORTED -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            RESULT_BASELINE_PROFILE_NOT_FOUND -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            RESULT_IO_EXCEPTION -> "RESULT_IO_EXCEPTION"
            RESULT_PARSE_EXCEPTION -> "RESULT_PARSE_EXCEPTION"
            RESULT_INSTALL_SKIP_FILE_SUCCESS -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            RESULT_DELETE_SKIP_FILE_SUCCESS -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // Only the three failure codes log at error level, with data cast to the Throwable cause.
        // Every other code, including unknown ones, logs at debug level, and both paths record the
        // code on the receiver.
        if (resultCode != RESULT_BASELINE_PROFILE_NOT_FOUND &&
            resultCode != RESULT_IO_EXCEPTION &&
            resultCode != RESULT_PARSE_EXCEPTION
        ) {
            Log.d("ProfileInstaller", msg)
        } else {
            Log.e("ProfileInstaller", msg, data as Throwable?)
        }
        (payload as ProfileInstallReceiver).resultCode = resultCode
    }

    override fun onDiagnostic() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /** Sends the payload request to the bound service; the kind picks the service and transaction. */
    override fun accept(client: Any?, source: TaskCompletionSource<Any?>) {
        // Each branch casts the client and payload to the types its kind needs. The reply reaches
        // the caller only through the callback wrapping source, not through a return value. Any
        // kind other than 5, 14, 15 or 16 is treated as a retrieve request.
        when (kind) {
            5 -> {
                val gmsClient: BaseGmsClient<*> = client as I0_2
                val callback = ResultBinder(source)
                val service = gmsClient.service as K0_2
                // Kind 5 builds its parcel by hand in this order: interface token, callback
                // binder, then the options.
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken(service.e)
                parcel.writeStrongBinder(callback)
                val options = payload as CredentialOptions
                // The 1 written before the options marks a non-null parcelable as following.
                parcel.writeInt(1)
                options.writeToParcel(parcel, 0)
                val reply = Parcel.obtain()
                try {
                    // Flags 0 makes this a blocking call, and readException rethrows any exception
                    // the service wrote into the reply.
                    service.d.transact(1, parcel, reply, 0)
                    reply.readException()
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    parcel.recycle()
                    reply.recycle()
                }
            }
            14 -> {
                val gmsClient: BaseGmsClient<*> = client as IdentityClient
                val request = payload as IdentityRequest
                val callback: IInterface = IdentityCallback(request, source)
                val service: IdentityProxy = gmsClient.service as IdentityService
                val metadata: ApiMetadata = MetadataFactory.fromContext(gmsClient.context)
                // The proxy supplies the parcel, and the writes follow it in this order: callback
                // binder, request string, then metadata taken from the client's context.
                val parcel = service.obtainRequestParcel()
                parcel.writeStrongBinder(callback.asBinder())
                parcel.writeString(request.value)
                IdentityParcels.writeParcelable(parcel, metadata)
                service.transactVoid(2, parcel)
            }
            15 -> {
                // The three Blockstore branches differ only in callback class, request type and
                // transaction code.
                val gmsClient: BaseGmsClient<*> = client as BlockstoreServiceClient
                val callback: IInterface = DeleteBytesCallback(source)
                val service: BlockstoreProxy = gmsClient.service as BlockstoreService
                val parcel = service.obtainAndWriteInterfaceToken()
                parcel.writeStrongBinder(callback.asBinder())
                BlockstoreParcels.writeTypedObject(parcel, payload as DeleteBytesRequest)
                service.transactAndReadExceptionReturnVoid(13, parcel)
            }
            16 -> {
                val gmsClient: BaseGmsClient<*> = client as BlockstoreServiceClient
                val callback: IInterface = StoreBytesCallback(source)
                val service: BlockstoreProxy = gmsClient.service as BlockstoreService
                val parcel = service.obtainAndWriteInterfaceToken()
                parcel.writeStrongBinder(callback.asBinder())
                BlockstoreParcels.writeTypedObject(parcel, payload as StoreBytesData)
                service.transactAndReadExceptionReturnVoid(10, parcel)
            }
            else -> {
                val gmsClient: BaseGmsClient<*> = client as BlockstoreServiceClient
                val callback: IInterface = RetrieveBytesCallback(0, source)
                val service: BlockstoreProxy = gmsClient.service as BlockstoreService
                val parcel = service.obtainAndWriteInterfaceToken()
                parcel.writeStrongBinder(callback.asBinder())
                BlockstoreParcels.writeTypedObject(parcel, payload as RetrieveBytesRequest)
                service.transactAndReadExceptionReturnVoid(12, parcel)
            }
        }
    }

    /**
     * Delegates to the payload, which must be a ValueStore for this role; data below reads the
     * same delegate.
     */
    override suspend fun update(transform: suspend (Any?) -> Any?): Any? {
        return (payload as ValueStore<Any?>).update(transform)
    }

    /** Schedules the submenu of the next popup entry after the hovered menu. */
    override fun c(menu: q_2, item: t_2) {
        val popup = payload as k
        // Pending work is cleared with a null token rather than this menu, so nothing queued
        // earlier for any menu survives.
        popup.g.removeCallbacksAndMessages(null)
        val infos = popup.i
        // This is a linear search by identity for the entry whose b is this menu. If no entry
        // matches, the method returns without scheduling anything.
        var index = 0
        while (true) {
            if (index >= infos.size) {
                index = -1
                break
            }
            if (menu === infos[index].b) {
                break
            }
            index++
        }
        if (index == -1) {
            return
        }
        // The entry after the match is chosen. When the menu is the last entry, next is null and
        // the runnable is still posted.
        index++
        val next = if (index < infos.size) infos[index] else null
        val runnable = h_2(this, next, item, menu)
        // Posting 200 ms ahead with the menu as token lets m cancel exactly this runnable.
        val uptime = SystemClock.uptimeMillis() + 200L
        popup.g.postAtTime(runnable, menu, uptime)
    }

    override suspend fun collect(collector: StreamCollector<Any?>) {
        // Kind 0 runs the stored block. Every other kind treats the payload as a WrappedStream and
        // forwards through ForwardingCollector(2, collector).
        when (kind) {
            0 -> {
                // The collector is wrapped with the caller's coroutine context, and the finally
                // releases it even if the block throws or is cancelled.
                val safeCollector = SafeStreamCollector(collector, coroutineContext)
                try {
                    (payload as suspend (StreamCollector<Any?>) -> Unit)(safeCollector)
                } finally {
                    safeCollector.releaseIntercepted()
                }
            }
            else -> (payload as WrappedStream).collect(ForwardingCollector(2, collector))
        }
    }

    /**
     * Reads the kind 13 holder; the cast fails if the held value is not a StoreState.
     */
    fun getState(): StoreState<*>? {
        val holder = payload as MutableStateHolder<*>
        return holder.value as StoreState<*>?
    }

    override val data: Stream<Any?>
        get() = (payload as ValueStore<Any?>).data

    fun notifyTransition() {
        (payload as androidx.transition.G_2).d()
    }

    fun abortScroll() {
        (payload as NestedScrollView).e.abortAnimation()
    }

    /** Replaces the stored state unless it is final or holds a newer version. */
    fun updateState(newState: StoreState<*>) {
        // This is a compare-and-set loop: if another thread swaps the value between the read and
        // the set, the whole decision is redone on the fresh value.
        var holder: MutableStateHolder<Any?>
        var prev: Any?
        var nextState: Any
        // Take a DataState at version 3: a new state at version 5 replaces it, while version 3 or
        // lower keeps the old one. FailedState and EmptyState always give way and FinalState never
        // does. A null value matches no branch and throws.
        do {
            holder = payload as MutableStateHolder<Any?>
            prev = holder.value
            val current = prev as StoreState<*>?
            nextState = when (current) {
                is FailedState, EmptyState -> newState
                is DataState -> if (newState.version > current.version) newState else current
                is FinalState -> current
                else -> throw NoWhenBranchMatchedException()
            }
        } while (!holder.compareAndSet(prev ?: StreamNulls.NULL, nextState))
    }

    @Throws(IOException::class)
    fun checkCompleted() {
        val stack = payload as ArrayDeque<*>
        // A non-empty stack fails the check, and the message reports its depth and the top scope.
        if (!stack.isEmpty()) {
            throw IOException(
                "data item not completed, stackSize: ${stack.size} scope: ${currentScope()}",
            )
        }
    }

    /** Throws when the current scope is a string scope (-1 or -2) other than [expectedScope]. */
    @Throws(IOException::class)
    fun checkScope(expectedScope: Long) {
        val actual = currentScope()
        // Only -1 and -2 are rejected. With expected 5, an actual 7 passes and an actual -1
        // throws. An empty stack reads as 0 and passes.
        if (actual != expectedScope && (actual == -1L || actual == -2L)) {
            throw IOException("expected non-string scope or scope $expectedScope but found $actual")
        }
    }

    /**
     * Removes only work posted with this menu as token, such as the runnable from c.
     */
    override fun m(menu: q_2, item: t_2) {
        (payload as k).g.removeCallbacksAndMessages(menu)
    }

    /**
     * Returns the head of the kind 10 stack, or 0 when the stack is empty; elements must be Long
     * or the cast fails.
     */
    fun currentScope(): Long {
        val stack = payload as ArrayDeque<*>
        if (stack.isEmpty()) {
            return 0L
        }
        return stack.peek() as Long
    }

    companion object {
        /** Names of the transports an internet-capable network uses. */
        @JvmStatic
        fun transportTypes(capabilities: NetworkCapabilities?): ArrayList<String> {
            // A null value, or one without the internet capability, yields ["none"].
            val list = ArrayList<String>()
            if (capabilities != null && capabilities.hasCapability(NET_CAPABILITY_INTERNET)) {
                // Wi-Fi Aware counts as wifi. Names are added in a fixed order, so wifi plus vpn
                // gives ["wifi", "vpn"].
                if (capabilities.hasTransport(TRANSPORT_WIFI) ||
                    capabilities.hasTransport(TRANSPORT_WIFI_AWARE)
                ) {
                    list.add("wifi")
                }
                if (capabilities.hasTransport(TRANSPORT_ETHERNET)) {
                    list.add("ethernet")
                }
                if (capabilities.hasTransport(TRANSPORT_VPN)) {
                    list.add("vpn")
                }
                if (capabilities.hasTransport(TRANSPORT_CELLULAR)) {
                    list.add("mobile")
                }
                if (capabilities.hasTransport(TRANSPORT_BLUETOOTH)) {
                    list.add("bluetooth")
                }
                // Satellite is checked only from API 35 on, where that transport constant exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM &&
                    capabilities.hasTransport(TRANSPORT_SATELLITE)
                ) {
                    list.add("satellite")
                }
                // An internet network with none of the listed transports gives ["other"].
                if (list.isEmpty() && capabilities.hasCapability(NET_CAPABILITY_INTERNET)) {
                    list.add("other")
                }
                if (list.isEmpty()) {
                    list.add("none")
                }
                return list
            }
            list.add("none")
            return list
        }
    }
}
