package io.fenteno.telemetry

import androidx.annotation.RestrictTo

import io.fenteno.telemetry.otlp.AnyValue
import io.fenteno.telemetry.otlp.KeyValue

import okhttp3.Headers

/**
 * Reads backend trace correlation from response headers and maps it onto the
 * `fenteno.backend.*` attributes.
 * Priority: `traceresponse` → `server-timing` → vendor APM headers → opaque id.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal object TraceResponseReader {

    // Full W3C traceresponse: `{version}-{trace-id (32 hex)}-{parent-id (16 hex)}-{flags}`.
    private val TRACEPARENT_SHAPED =
        Regex("^[0-9a-fA-F]{2}-([0-9a-fA-F]{32})-([0-9a-fA-F]{16})-[0-9a-fA-F]{2}$")

    // A single hex trace/span id (used for Datadog / B3, which are not the full W3C shape).
    private val HEX_ID = Regex("^[0-9a-fA-F]{1,64}$")

    private const val MAX_OPAQUE_LENGTH = 256

    /**
     * Resolve the correlation attributes for a response, looking headers up *by name* (OkHttp
     * [Headers] are case-insensitive). Returns an empty list on no usable header.
     */
    fun read(headers: Headers?): List<KeyValue> {
        if (headers == null) return emptyList()
        // The first reader returning non-null wins; a present but malformed header returns null
        // and falls through to the next source.
        return traceresponse(headers)
            ?: serverTiming(headers)
            ?: vendorApm(headers)
            ?: opaqueId(headers)
            ?: emptyList()
    }

    /** W3C `traceresponse: version-traceid-parentid-flags`. */
    private fun traceresponse(headers: Headers): List<KeyValue>? {
        val header = headers["traceresponse"] ?: return null
        val match = TRACEPARENT_SHAPED.matchEntire(header) ?: return null
        // Lowercased so upper-case and lower-case headers give one value, e.g. "AB12" becomes
        // "ab12".
        val traceId = match.groupValues[1].lowercase()
        val spanId = match.groupValues[2].lowercase()
        return correlation(traceId = traceId, spanId = spanId, source = "traceresponse")
    }

    /**
     * `Server-Timing` entry carrying the server traceparent:
     * `traceparent;desc="00-<traceid>-<spanid>-<flags>"`.
     */
    private fun serverTiming(headers: Headers): List<KeyValue>? {
        // All Server-Timing headers and their comma-separated entries are scanned; the first entry
        // named traceparent, in any case, is used.
        val raw = headers.values("Server-Timing")
            .flatMap { it.split(",") }
            .map { it.trim() }
            .firstOrNull { it.substringBefore(";").trim().equals("traceparent", ignoreCase = true) }
            ?: return null
        // Only a quoted desc is read; an unquoted one yields null.
        val desc = Regex("desc=\"([^\"]*)\"").find(raw)?.groupValues?.get(1) ?: return null
        val match = TRACEPARENT_SHAPED.matchEntire(desc) ?: return null
        return correlation(
            traceId = match.groupValues[1].lowercase(),
            spanId = match.groupValues[2].lowercase(),
            source = "server-timing",
        )
    }

    /** Vendor APM headers — Datadog, AWS X-Ray, B3. */
    private fun vendorApm(headers: Headers): List<KeyValue>? {
        headers["x-datadog-trace-id"]?.let { traceId ->
            if (!HEX_ID.matches(traceId)) return null
            // A missing or non-hex parent id drops only span_id; the trace id is kept.
            return correlation(
                traceId = traceId,
                spanId = headers["x-datadog-parent-id"]?.takeIf { HEX_ID.matches(it) },
                source = "x-datadog-trace-id",
            )
        }
        // Stored as request_id with no shape check, after capping and sanitizing.
        headers["x-amzn-trace-id"]?.let { root ->
            return correlation(
                requestId = sanitizedOpaque(root),
                source = "x-amzn-trace-id",
            )
        }
        headers["x-b3-traceid"]?.let { traceId ->
            if (!HEX_ID.matches(traceId)) return null
            return correlation(
                traceId = traceId,
                spanId = headers["x-b3-spanid"]?.takeIf { HEX_ID.matches(it) },
                source = "x-b3-traceid",
            )
        }
        return null
    }

    /** Lower-confidence opaque ids → `fenteno.backend.request_id`. */
    private fun opaqueId(headers: Headers): List<KeyValue>? {
        for (name in listOf("x-request-id", "x-trace-id", "x-correlation-id")) {
            // An empty header counts as absent; list order sets priority.
            val value = headers[name].orEmpty()
            if (value.isNotEmpty()) {
                return correlation(
                    requestId = sanitizedOpaque(value),
                    source = name,
                )
            }
        }
        return null
    }

    /**
     * Truncates before sanitizing, so the sanitizer sees at most 256 characters.
     */
    private fun sanitizedOpaque(value: String): String =
        TelemetryLogSanitizer.sanitize(value.take(MAX_OPAQUE_LENGTH))

    private fun correlation(
        traceId: String? = null,
        spanId: String? = null,
        requestId: String? = null,
        source: String,
    ): List<KeyValue> = buildList {
        traceId?.let { add(KeyValue("fenteno.backend.trace_id", AnyValue.StringValue(it))) }
        spanId?.let { add(KeyValue("fenteno.backend.span_id", AnyValue.StringValue(it))) }
        requestId?.let { add(KeyValue("fenteno.backend.request_id", AnyValue.StringValue(it))) }
        // Always added, so a non-null result is never empty and names its header.
        add(KeyValue("fenteno.backend.trace_source", AnyValue.StringValue(source)))
    }
}
