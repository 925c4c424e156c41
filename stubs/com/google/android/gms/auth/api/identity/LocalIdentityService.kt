// Stand-in for Play services' identity service: serves transaction 2, whose answer names the
// request and the calling app.
package com.google.android.gms.auth.api.identity

import android.os.Parcel

import com.google.android.gms.common.internal.LocalService

class LocalIdentityService :
    LocalService("com.google.android.gms.auth.api.identity.internal.IIdentityService") {

    override fun serve(code: Int, data: Parcel, answer: Parcel) {
        require(code == 2) { "unknown transaction $code" }
        val request = data.readString()
        require(!request.isNullOrEmpty()) { "empty request" }
        require(data.readInt() == 1) { "metadata missing" }
        answer.writeString("$request for ${data.readString()}")
    }
}
