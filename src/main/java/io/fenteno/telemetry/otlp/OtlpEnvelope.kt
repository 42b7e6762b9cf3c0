/*
 * Nests serialized resource, scope and signal records into the three-level OTLP/JSON export
 * document. The per-signal helpers convert their typed inputs to JSON first, then all pass them to
 * envelope. Envelope picks the key names for the signal and builds one resource entry holding one
 * scope entry. No state is kept, so calls may come in any order.
 */
package io.fenteno.telemetry.otlp

import io.fenteno.telemetry.TelemetrySignal
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Wraps a Resource + Scope + a list of signal fragments into the OTLP/JSON
 * envelope for the given signal. Each [TelemetrySignal] maps to its OTLP
 * resource/scope/array-key triplet, emitted directly as [JsonObject].
 */
internal object OtlpEnvelope {
    /** Returns the `{ resourceXxx: [ { resource, scopeXxx: [ { scope, <array>: [ ... ] } ] } ] }` envelope. */
    fun envelope(
        signal: TelemetrySignal,
        resource: JsonObject,
        scope: JsonObject,
        fragments: List<JsonElement>,
    ): JsonObject {
        // With no else branch, this when must cover every TelemetrySignal value to compile; for
        // example, LOGS gives resourceLogs, scopeLogs and logRecords.
        val (resourceKey, scopeKey, itemsKey) = when (signal) {
            TelemetrySignal.TRACES -> Triple("resourceSpans", "scopeSpans", "spans")
            TelemetrySignal.LOGS -> Triple("resourceLogs", "scopeLogs", "logRecords")
            TelemetrySignal.METRICS -> Triple("resourceMetrics", "scopeMetrics", "metrics")
        }
        return buildJsonObject {
            putJsonArray(resourceKey) {
                addJsonObject {
                    put("resource", resource)
                    putJsonArray(scopeKey) {
                        addJsonObject {
                            put("scope", scope)
                            putJsonArray(itemsKey) {
                                // Fragments keep their input order, and an empty list still yields
                                // an empty array under the key rather than dropping it.
                                fragments.forEach { add(it) }
                            }
                            put("schemaUrl", OTLP_SCHEMA_URL)
                        }
                    }
                    // Resource-level schemaUrl, repeating the scope-level value set above.
                    put("schemaUrl", OTLP_SCHEMA_URL)
                }
            }
        }
    }

    fun traces(resource: Resource, scope: InstrumentationScope, spans: List<Span>): JsonObject =
        envelope(TelemetrySignal.TRACES, resource.toJson(), scope.toJson(), spans.map { it.toJson() })

    fun logs(resource: Resource, scope: InstrumentationScope, records: List<OtlpLogRecord>): JsonObject =
        envelope(TelemetrySignal.LOGS, resource.toJson(), scope.toJson(), records.map { it.toJson() })

    fun metrics(resource: Resource, scope: InstrumentationScope, metrics: List<OtlpMetric>): JsonObject =
        envelope(TelemetrySignal.METRICS, resource.toJson(), scope.toJson(), metrics.map { it.toJson() })
}
