package io.fenteno.telemetry.crash

import androidx.annotation.RestrictTo

/**
 * An ANR exit record after processing: its attribution, the faulting frame if any, the
 * description and the serialized stack trace in [stacktraceJson].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal data class AnrProcessedRecord(
    val attribution: AnrAttribution,
    val faultingFrame: String?,
    val description: String,
    val stacktraceJson: String,
)
