package io.fenteno.telemetry.crash

import androidx.annotation.RestrictTo

/**
 * Read side of the JVM crash source, yielding the persisted [JvmCrashPersistedRecord].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal interface JvmCrashRecordSource {
    /** Reads the persisted record; null when there is none. */
    fun read(): JvmCrashPersistedRecord?

    /**
     * Deletes the persisted record without a send attempt (no-op by default).
     */
    fun discard() {}
}
