package io.fenteno.telemetry

import androidx.annotation.RestrictTo

/** A queued telemetry payload with its id and signal. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal data class TelemetryQueueItem(
    val id: Long,
    val signal: TelemetrySignal,
    val payloadJson: String,
)
