package io.fenteno.telemetry

import androidx.annotation.RestrictTo

/**
 * A handle to one open outbound HTTP request span.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class HttpRequestHandle internal constructor(
    val traceId: String,
    val spanId: String,
    internal val parentSpanId: String?,
    /** The head-sampling decision. */
    val sampled: Boolean,
    internal val method: String,
    internal val apiPath: String,
    internal val startElapsedMillis: Long,
    internal val startTimeUnixNano: Long,
    internal val threadContext: TelemetryThreadContext,
)
