package io.fenteno.telemetry

import kotlinx.serialization.Serializable

/**
 * One serialised queue line. `payload` holds the JSON-encoded signal as a string.
 *
 * Lines without a `family` field deserialise as [SignalFamily.TRACING] via the default.
 */
@Serializable
private data class TelemetryQueueLine(
    val signal: String,
    val payload: String,
    val timestampMillis: Long,
    val family: String = SignalFamily.TRACING.wireName,
)
