package io.fenteno.telemetry.otlp

import androidx.annotation.RestrictTo
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** One finished OTLP span. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal data class Span(
    val traceId: String,
    val spanId: String,
    val parentSpanId: String?,
    val name: String,
    val kind: SpanKind,
    val startTimeUnixNano: Long,
    val endTimeUnixNano: Long,
    val attributes: List<KeyValue>,
    val status: SpanStatus,
) {
    /**
     * A root span leaves parentSpanId out; times are int64 and therefore written as strings.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("traceId", traceId)
        put("spanId", spanId)
        parentSpanId?.let { put("parentSpanId", it) }
        put("name", name)
        put("kind", kind.wireValue)
        put("startTimeUnixNano", startTimeUnixNano.toString())
        put("endTimeUnixNano", endTimeUnixNano.toString())
        putJsonArray("attributes") { attributes.forEach { add(it.toJson()) } }
        put("status", status.toJson())
    }
}
