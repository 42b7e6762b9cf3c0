package io.fenteno.telemetry.crash

import androidx.annotation.RestrictTo

/** The source of ANR exit records. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal fun interface AnrExitRecordSource {
    /** Returns the ANR exit records. */
    fun read(): List<AnrExitRecord>
}
