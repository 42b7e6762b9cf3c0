package io.fenteno.telemetry

import androidx.annotation.RestrictTo

/**
 * A handle to one open operation span.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class OperationHandle internal constructor(
    internal val spanId: String,
    internal val traceId: String,
    internal val parentSpanId: String?,
    internal val name: String,
    internal val startElapsedMillis: Long,
    internal val startTimeUnixNano: Long,
    internal val sampled: Boolean,
    internal val threadContext: TelemetryThreadContext,
)
