/*
 * Lets a profile install report a result code with optional data, and a diagnostic.
 */
package installer

import java.io.Serializable

/** Receives the outcome of a profile install. */
interface InstallResultCallback {
    fun reportResultCode(resultCode: Int, data: Serializable?)

    fun onDiagnostic()
}
