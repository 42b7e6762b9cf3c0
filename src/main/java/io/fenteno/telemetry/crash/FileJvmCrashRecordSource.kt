/*
 * Reads the saved crash record by claiming the crash file and parsing it, and keeps the claim
 * until discard deletes the file; a record that fails to parse is discarded at once.
 */
package io.fenteno.telemetry.crash

import androidx.annotation.RestrictTo
import java.io.File

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class FileJvmCrashRecordSource(
    private val directoryProvider: () -> File?,
) : JvmCrashRecordSource {
    private var claim: JvmCrashFileStore.Claim? = null

    override fun read(): JvmCrashPersistedRecord? {
        val localClaim = JvmCrashFileStore.claim(directoryProvider()) ?: return null
        claim = localClaim
        val parsed = JvmCrashPersistedRecord.parse(localClaim.json)
        if (parsed == null) {
            discard()
        }
        return parsed
    }

    override fun discard() {
        claim?.release()
        claim = null
    }
}
