package io.fenteno.telemetry

import androidx.annotation.RestrictTo

/** Result of one exporter attempt. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
sealed class TelemetryExportOutcome {
    /** Accepted by the backend, with a partial-success rejected count when available. */
    data class Success(val rejectedCount: Long) : TelemetryExportOutcome()

    /** Temporary failure; the export may be retried. */
    data class Retryable(val retryAfterSeconds: Long?) : TelemetryExportOutcome()

    /** Permanent failure for this batch. */
    data class Fatal(val statusCode: Int?) : TelemetryExportOutcome()
}
