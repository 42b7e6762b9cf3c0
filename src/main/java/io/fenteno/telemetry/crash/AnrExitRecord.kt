package io.fenteno.telemetry.crash

import androidx.annotation.RestrictTo

/**
 * One ANR exit, normalized for processing. The trace text is supplied lazily through
 * [traceProvider] rather than as a preloaded string.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal data class AnrExitRecord(
    val reason: Int,
    val timestampMillis: Long,
    val pid: Int,
    /** Description from the exit record. */
    val description: String?,
    val traceProvider: () -> String?,
) {
    /** Variant for callers that already hold the text. */
    constructor(
        reason: Int,
        timestampMillis: Long,
        pid: Int,
        description: String?,
        traceText: String?,
    ) : this(reason, timestampMillis, pid, description, traceProvider = { traceText })
}
