/*
 * Takes the package name from the given context, so any context of the same app gives equal
 * metadata.
 */
package metadata

import android.content.Context

import com.google.android.gms.common.api.ApiMetadata

object MetadataFactory {
    /** The metadata that names the calling app to a service. */
    @JvmStatic
    fun fromContext(context: Context): ApiMetadata = ApiMetadata(context.packageName)
}
