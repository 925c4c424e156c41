// Stand-in for Play services' AbstractSafeParcelable: a Parcelable without file descriptors.
package com.google.android.gms.common.internal.safeparcel

import android.os.Parcelable

abstract class AbstractSafeParcelable : Parcelable {
    override fun describeContents() = 0
}
