// Stand-ins for Play services' Block Store requests and service. The service keeps the bytes per
// key in memory and serves transactions 10 (store), 12 (retrieve) and 13 (delete).
package com.google.android.gms.auth.blockstore

import android.os.Parcel

import com.google.android.gms.common.internal.LocalService
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable

/**
 * Carries no flag for backing up to the cloud, unlike the library's StoreBytesData.
 */
class StoreBytesData(val key: String, val bytes: ByteArray) : AbstractSafeParcelable() {
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.createByteArray()!!)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(key)
        dest.writeByteArray(bytes)
    }
}

class RetrieveBytesRequest(val keys: List<String>) : AbstractSafeParcelable() {
    constructor(parcel: Parcel) : this(parcel.createStringArrayList()!!)

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeStringList(keys)
}

class DeleteBytesRequest(val keys: List<String>) : AbstractSafeParcelable() {
    constructor(parcel: Parcel) : this(parcel.createStringArrayList()!!)

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeStringList(keys)
}

class LocalBlockstoreService : LocalService("com.google.android.gms.auth.blockstore.internal.IBlockstoreService") {

    /**
     * Bytes live only in this map and vanish with the object, unlike Block Store, which keeps them
     * on the device.
     */
    private val stored = HashMap<String, ByteArray>()

    override fun serve(code: Int, data: Parcel, answer: Parcel) {
        require(data.readInt() == 1) { "request missing" }
        when (code) {
            10 -> StoreBytesData(data).let {
                stored[it.key] = it.bytes
                answer.writeInt(it.bytes.size)
            }
            12 -> answer.writeMap(stored.filterKeys(RetrieveBytesRequest(data).keys::contains))
            13 -> answer.writeBoolean(DeleteBytesRequest(data).keys.count { stored.remove(it) != null } > 0)
            else -> throw IllegalArgumentException("unknown transaction $code")
        }
    }
}
