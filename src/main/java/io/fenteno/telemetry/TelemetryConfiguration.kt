/*
 * Turns an optional JSON object into an immutable telemetry configuration, replacing missing,
 * wrongly typed or invalid fields with defaults instead of throwing. from() reads each key through
 * small typed accessors that return null or empty on mismatch, then passes the results to the
 * constructor. The endpoint and header validators are internal so other code can apply the same
 * checks. Instance members then derive whether export is possible and the effective trace sample
 * rate for a given context.
 */
package io.fenteno.telemetry

import androidx.annotation.RestrictTo
import java.net.URI
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Internal telemetry configuration normalized from a JSON config object.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal data class TelemetryConfiguration(
    val mode: TelemetryMode = TelemetryMode.UNSET,
    val endpoint: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val tracesSampleRate: Double? = null,
    val logsMinSeverity: Int = DEFAULT_SEVERITY,
    val otelKey: String? = null,
    val crashReporting: Boolean = false,
    val tracing: TelemetryFamilyMatrix = TelemetryFamilyMatrix.EMPTY,
    val crashDetection: TelemetryFamilyMatrix = TelemetryFamilyMatrix.EMPTY,
) {
    companion object {
        const val DEFAULT_SAMPLE_RATE = 0.01

        private const val DEFAULT_SEVERITY = 13
        private val LOCAL_HOSTS = setOf("localhost", "127.0.0.1", "[::1]")
        /**
         * Lookup keys are lowercase. "warn" maps to 13, the same value as DEFAULT_SEVERITY, so a
         * missing or unknown name behaves like warn.
         */
        internal val SEVERITIES = mapOf(
            "trace" to 1, "debug" to 5, "info" to 9, "warn" to 13,
            "error" to 17, "fatal" to 21,
        )

        /**
         * Entries are lowercase because they are matched against the trimmed, lowercased header
         * name.
         */
        internal val HEADER_DENYLIST = setOf(
            "host", "content-length", "content-type", "content-encoding",
            "transfer-encoding", "connection", "keep-alive", "upgrade",
            "te", "trailer", "proxy-authenticate", "proxy-authorization",
            "cookie", "set-cookie",
        )

        /**
         * Builds a sanitised configuration from a JSON payload.
         * Any invalid value resolves to a safe default rather than enabling an
         * unsafe exporter.
         */
        fun from(element: JsonElement?): TelemetryConfiguration {
            // A null element, JsonNull, or any non-object yields the all-default configuration.
            val obj = element.asObject() ?: return TelemetryConfiguration()
            val mode = TelemetryMode.from(obj.stringField("mode"))
            val endpoint = validEndpoint(obj.stringField("endpoint"))
            val headers = obj.headersField("headers")
            // NaN and infinities become null, so the per-context default applies. Finite values
            // are clamped, for example 1.5 becomes 1.0 and -0.2 becomes 0.0.
            val rate = obj.doubleField("traces_sample_rate")?.takeIf { it.isFinite() }?.coerceIn(0.0, 1.0)
            // A null or unrecognised name makes the SEVERITIES lookup return null, which falls
            // back to DEFAULT_SEVERITY.
            val severity = obj.stringField("logs_min_severity")?.lowercase()
            // A key containing control characters is dropped entirely rather than stripped.
            val otelKey = obj.stringField("otel_key")?.takeIf { isValidHeaderValue(it) }
            val crashReporting = obj.boolField("crash_reporting") ?: false
            val tracingMatrix = obj.matrixField("tracing")
            val crashDetectionMatrix = obj.matrixField("crash_detection")
            return TelemetryConfiguration(
                mode = mode,
                endpoint = endpoint,
                headers = headers,
                tracesSampleRate = rate,
                logsMinSeverity = SEVERITIES[severity] ?: DEFAULT_SEVERITY,
                otelKey = otelKey,
                crashReporting = crashReporting,
                tracing = tracingMatrix,
                crashDetection = crashDetectionMatrix,
            )
        }

        // Reads the optional per-context matrix. Known enum values only; unknown
        // names are ignored; a present-but-non-object value resolves to empty.
        private fun JsonObject.matrixField(key: String): TelemetryFamilyMatrix {
            val nested = this[key].asObject() ?: return TelemetryFamilyMatrix.EMPTY
            // Only exact, case-sensitive enum names are read. A cell is omitted when its value is
            // absent or not a bare boolean.
            val cells = TelemetryContext.entries
                .mapNotNull { ctx -> nested.boolField(ctx.name)?.let { ctx to it } }
                .toMap()
            return TelemetryFamilyMatrix(cells)
        }

        /**
         * jsonObject throws for non-objects, and runCatching turns that into null.
         */
        private fun JsonElement?.asObject(): JsonObject? =
            this?.takeIf { it !is JsonNull }?.let { runCatching { it.jsonObject }.getOrNull() }

        /**
         * Accepts only quoted JSON strings. Numbers and booleans give null here.
         */
        private fun JsonObject.stringField(key: String): String? =
            (this[key]?.takeIf { it !is JsonNull } as? JsonPrimitive)?.takeIf { it.isString }?.content

        private fun JsonObject.doubleField(key: String): Double? {
            val prim = this[key] as? JsonPrimitive ?: return null
            // Rejects quoted forms such as "0.5", so only bare JSON literals count. The same rule
            // applies in boolField.
            if (prim.isString) return null
            return prim.doubleOrNull
        }

        private fun JsonObject.boolField(key: String): Boolean? {
            val prim = this[key] as? JsonPrimitive ?: return null
            if (prim.isString) return null
            return prim.booleanOrNull
        }

        private fun JsonObject.headersField(key: String): Map<String, String> {
            val nested = this[key].asObject() ?: return emptyMap()
            val result = mutableMapOf<String, String>()
            for ((rawName, value) in nested) {
                if (value is JsonNull) continue
                val name = rawName.trim().lowercase()
                // The denylist check uses the trimmed, lowercased name, so "Content-Type" is
                // dropped. The validity check uses rawName, so a name with surrounding spaces
                // fails, because 0x20 is outside the allowed range.
                if (name in HEADER_DENYLIST || !isValidHeaderName(rawName)) continue
                val prim = value as? JsonPrimitive ?: continue
                if (!prim.isString) continue
                val str = prim.content
                if (isValidHeaderValue(str)) {
                    // Keeps the original casing, so "X-A" and "x-a" remain as two separate
                    // entries.
                    result[rawName] = str
                }
            }
            return result
        }

        /**
         * Allows visible ASCII only, with no space or control characters. An empty name is
         * rejected.
         */
        internal fun isValidHeaderName(name: String): Boolean =
            name.isNotEmpty() && name.all { it.code in 0x21..0x7e }

        /**
         * Allows tab and printable ASCII. An empty value passes.
         */
        internal fun isValidHeaderValue(value: String): Boolean =
            value.all { it.code == 0x09 || it.code in 0x20..0x7e }

        // Accepts https endpoints, and plain http only for local hosts.
        internal fun validEndpoint(raw: String?): String? {
            if (raw == null) return null
            // Parse failures give null. Opaque or relative URIs have no host and are rejected
            // before the scheme is checked.
            val uri = runCatching { URI(raw) }.getOrNull() ?: return null
            val host = uri.host?.lowercase() ?: return null
            return when (uri.scheme?.lowercase()) {
                "https" -> raw
                "http" -> if (host in LOCAL_HOSTS) raw else null
                else -> null
            }
        }
    }

    /** True when the mode is not disabled and an endpoint is set. */
    val isExportable: Boolean
        get() = mode != TelemetryMode.DISABLED && endpoint != null

    /**
     * An explicit rate wins, even 0.0. The when is exhaustive over TelemetryContext, so adding a
     * context requires a new branch here.
     */
    fun resolvedTracesSampleRate(context: TelemetryContext): Double =
        tracesSampleRate ?: when (context) {
            TelemetryContext.development,
            TelemetryContext.preproduction -> 1.0
            TelemetryContext.production -> DEFAULT_SAMPLE_RATE
        }
}
