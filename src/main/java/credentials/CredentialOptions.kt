/*
 * Serializes a credential request's relying party id and then its challenge, in the order the
 * reading service reads them back.
 */
package credentials

import android.os.Parcel

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable

/** The options of a credential request: the relying party's id and the challenge to sign. */
class CredentialOptions(private val rpId: String, private val challenge: ByteArray) : AbstractSafeParcelable() {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(rpId)
        dest.writeByteArray(challenge)
    }
}
