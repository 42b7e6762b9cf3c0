/*
 * Sends one JSON batch to an OTLP/HTTP endpoint for a given signal and turns the result into a
 * TelemetryExportOutcome. export builds the request and runs it synchronously. outcomeFor maps the
 * status code to an outcome. For 2xx responses, rejectedCount reads the signal-specific
 * partial-success count from the body. A request that cannot be built becomes Fatal with no
 * status, and any IOException during the call becomes Retryable with no delay.
 */
package io.fenteno.telemetry

import androidx.annotation.RestrictTo
import java.io.IOException
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** OTLP/HTTP exporter that maps response statuses to export outcomes. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class TelemetryExporter(private val client: OkHttpClient) {
    fun export(
        endpoint: String,
        signal: TelemetrySignal,
        headers: Map<String, String>,
        otelKey: String?,
        bodyJson: String,
    ): TelemetryExportOutcome {
        // Content-Type and Authorization are set after the caller headers, and header() replaces
        // earlier values, so these two override same-named entries in headers. A malformed URL or
        // header throws IllegalArgumentException during building.
        val request = try {
            Request.Builder()
                .url(normalizedUrl(endpoint, signal))
                .apply { headers.forEach { (name, value) -> header(name, value) } }
                .header("Content-Type", "application/json")
                .apply { otelKey?.let { header("Authorization", it) } }
                .post(bodyJson.toRequestBody(null))
                .build()
        } catch (e: IllegalArgumentException) {
            return TelemetryExportOutcome.Fatal(null)
        }

        return try {
            // use closes the response after outcomeFor has read its body.
            client.newCall(request).execute().use { response -> outcomeFor(response, signal) }
        } catch (e: IOException) {
            TelemetryExportOutcome.Retryable(null)
        }
    }

    private fun outcomeFor(response: Response, signal: TelemetrySignal): TelemetryExportOutcome =
        when (response.code) {
            in 200..299 -> TelemetryExportOutcome.Success(rejectedCount(response.body?.string(), signal))
            // Only an integer Retry-After is understood; any other form yields null.
            429, 502, 503, 504 -> TelemetryExportOutcome.Retryable(retryAfterSeconds(response.header("Retry-After")))
            else -> TelemetryExportOutcome.Fatal(response.code)
        }

    private fun retryAfterSeconds(headerValue: String?): Long? = headerValue?.toLongOrNull()

    private fun rejectedCount(body: String?, signal: TelemetrySignal): Long {
        // An empty body means no rejected items, so the result is 0.
        if (body.isNullOrBlank()) return 0
        return runCatching {
            val root = TelemetryJson.json.parseToJsonElement(body).jsonObject
            // A missing or JSON null partialSuccess leaves partial null, which ends in 0.
            val partial = root["partialSuccess"]?.takeUnless { it is JsonNull }?.jsonObject
            val name = when (signal) {
                TelemetrySignal.TRACES -> "rejectedSpans"
                TelemetrySignal.LOGS -> "rejectedLogRecords"
                TelemetrySignal.METRICS -> "rejectedDataPoints"
            }
            // Numbers and numeric strings are both accepted, so "3" gives 3. Any other content
            // gives 0, and a root that is not an object also ends at 0 through getOrDefault.
            partial?.get(name)?.takeUnless { it is JsonNull }?.jsonPrimitive?.let { primitive ->
                primitive.longOrNull ?: primitive.content.toLongOrNull() ?: 0L
            } ?: 0L
        }.getOrDefault(0L)
    }

    private fun normalizedUrl(endpoint: String, signal: TelemetrySignal): String {
        var base = endpoint.trimEnd('/')
        if (base.endsWith("/v1")) base = base.removeSuffix("/v1")
        return "$base/v1/${signal.wireName}"
    }
}
