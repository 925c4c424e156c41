// Stand-ins for Play services' obfuscated FIDO proxy a_2 (d the binder, e its descriptor), service
// proxy K0_2 and client I0_2, and for the FIDO service, which answers transaction 1 with the
// relying party and the base64url challenge.
package com.google.android.gms.internal.fido

import android.content.Context
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import java.util.Base64

import com.google.android.gms.common.internal.BaseGmsClient
import com.google.android.gms.common.internal.LocalService

open class a_2(@JvmField val d: IBinder, @JvmField val e: String) : IInterface {
    override fun asBinder(): IBinder = d
}

class K0_2(remote: IBinder) : a_2(remote, LocalFidoService.DESCRIPTOR)

class I0_2(context: Context, remote: IBinder) : BaseGmsClient<K0_2>(context, K0_2(remote))

class LocalFidoService : LocalService(DESCRIPTOR) {

    override fun serve(code: Int, data: Parcel, answer: Parcel) {
        require(code == 1 && data.readInt() == 1) { "unknown transaction or options missing" }
        val rpId = data.readString()
        val challenge = data.createByteArray()
        require(!rpId.isNullOrEmpty() && challenge != null && challenge.isNotEmpty()) { "options incomplete" }
        answer.writeString("$rpId:" + Base64.getUrlEncoder().withoutPadding().encodeToString(challenge))
    }

    companion object {
        const val DESCRIPTOR = "com.google.android.gms.fido.fido2.internal.regular.IFido2AppService"
    }
}
