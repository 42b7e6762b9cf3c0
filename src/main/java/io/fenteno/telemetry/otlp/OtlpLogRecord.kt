package io.fenteno.telemetry.otlp

import androidx.annotation.RestrictTo
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * One OTLP log record. [traceId]/[spanId] correlate it with the operation that was open when it
 * was logged; [eventName] marks crash and hang reports (`device.crash`, `device.hang`).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal data class OtlpLogRecord(
    val timeUnixNano: Long,
    val observedTimeUnixNano: Long,
    val severity: LogSeverity,
    val body: String,
    val attributes: List<KeyValue>,
    val traceId: String? = null,
    val spanId: String? = null,
    val eventName: String? = null,
) {
    /** Absent correlation ids and event name are left out rather than written empty. */
    fun toJson(): JsonObject = buildJsonObject {
        put("timeUnixNano", timeUnixNano.toString())
        put("observedTimeUnixNano", observedTimeUnixNano.toString())
        put("severityNumber", severity.number)
        put("severityText", severity.text)
        putJsonObject("body") { put("stringValue", body) }
        putJsonArray("attributes") { attributes.forEach { add(it.toJson()) } }
        traceId?.let { put("traceId", it) }
        spanId?.let { put("spanId", it) }
        eventName?.let { put("eventName", it) }
    }
}
