// Stand-ins for Play services' GoogleApi (only its type is used) and ApiMetadata (names the
// calling app's package to a service).
package com.google.android.gms.common.api

import android.os.Parcel

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable

abstract class GoogleApi<O>

class ApiMetadata(private val packageName: String) : AbstractSafeParcelable() {
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(packageName)
}
