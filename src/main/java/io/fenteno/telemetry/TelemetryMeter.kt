package io.fenteno.telemetry

import io.fenteno.telemetry.otlp.AnyValue
import io.fenteno.telemetry.otlp.HistogramDataPoint
import io.fenteno.telemetry.otlp.KeyValue
import io.fenteno.telemetry.otlp.OtlpMetric

/**
 * Aggregates the SDK's metrics between two snapshots: the operation duration histogram, the
 * HTTP request duration histogram and the HTTP error counter, one series per attribute set.
 *
 * Delta temporality: [snapshot] returns what was recorded since the previous snapshot (or
 * [reset]) and starts a new interval, so a quiet interval exports nothing. Not thread-safe on its
 * own; the controller calls it under its lock.
 */
internal class TelemetryMeter(private val clock: () -> Long) {

    private class Histogram {
        val bucketCounts = LongArray(DURATION_BOUNDS_MS.size + 1)
        var count = 0L
        var sum = 0.0
        var min = Double.MAX_VALUE
        var max = -Double.MAX_VALUE

        fun record(value: Double) {
            // A value equal to a bound falls in that bound's bucket (OTLP upper bounds are inclusive).
            val index = DURATION_BOUNDS_MS.indexOfFirst { value <= it }
                .let { if (it < 0) DURATION_BOUNDS_MS.size else it }
            bucketCounts[index]++
            count++
            sum += value
            if (value < min) min = value
            if (value > max) max = value
        }
    }

    private val operationDurations = LinkedHashMap<List<KeyValue>, Histogram>()
    private val httpDurations = LinkedHashMap<List<KeyValue>, Histogram>()
    private val httpErrors = LinkedHashMap<List<KeyValue>, Long>()
    private var intervalStartMillis: Long = clock()

    /** Records one finished operation; [attributes] are added to the series key as given. */
    fun recordOperationDuration(
        name: String,
        success: Boolean,
        durationMs: Long,
        attributes: List<Pair<String, String>>,
    ) {
        val key = buildList {
            add(KeyValue("fenteno.operation", AnyValue.StringValue(name)))
            add(KeyValue("fenteno.operation.success", AnyValue.BoolValue(success)))
            attributes.forEach { (k, v) -> add(KeyValue(k, AnyValue.StringValue(v))) }
        }
        operationDurations.getOrPut(key) { Histogram() }.record(durationMs.coerceAtLeast(0L).toDouble())
    }

    /** Records one finished HTTP request; [status] is the status class ("2xx", "transport_error" …). */
    fun recordHttpRequestDuration(apiPath: String, status: String, durationMs: Long) {
        httpDurations.getOrPut(httpKey(apiPath, status)) { Histogram() }
            .record(durationMs.coerceAtLeast(0L).toDouble())
    }

    /** Counts one failed HTTP request. */
    fun recordHttpRequestError(apiPath: String, status: String) {
        val key = httpKey(apiPath, status)
        httpErrors[key] = (httpErrors[key] ?: 0L) + 1
    }

    /** Returns the metrics of the interval that ends now and starts the next one. */
    fun snapshot(): List<OtlpMetric> {
        val start = OtlpTime.unixNanoFromEpochMillis(intervalStartMillis)
        val nowMillis = clock()
        val now = OtlpTime.unixNanoFromEpochMillis(nowMillis)
        val metrics = buildList {
            if (operationDurations.isNotEmpty()) {
                add(OtlpMetric.Histogram(OPERATION_DURATION, UNIT_MS, operationDurations.toPoints(start, now)))
            }
            if (httpDurations.isNotEmpty()) {
                add(OtlpMetric.Histogram(HTTP_DURATION, UNIT_MS, httpDurations.toPoints(start, now)))
            }
            if (httpErrors.isNotEmpty()) {
                add(
                    OtlpMetric.Sum(
                        HTTP_ERRORS,
                        UNIT_COUNT,
                        httpErrors.map { (key, value) -> OtlpMetric.NumberDataPoint(key, start, now, value) },
                    ),
                )
            }
        }
        clear(nowMillis)
        return metrics
    }

    /** Drops everything recorded so far and starts a new interval. */
    fun reset() = clear(clock())

    private fun clear(intervalStart: Long) {
        operationDurations.clear()
        httpDurations.clear()
        httpErrors.clear()
        intervalStartMillis = intervalStart
    }

    private fun httpKey(apiPath: String, status: String): List<KeyValue> = listOf(
        KeyValue("fenteno.api.path", AnyValue.StringValue(apiPath)),
        KeyValue("fenteno.http.status_class", AnyValue.StringValue(status)),
    )

    private fun Map<List<KeyValue>, Histogram>.toPoints(start: Long, now: Long): List<HistogramDataPoint> =
        map { (key, h) ->
            HistogramDataPoint(
                attributes = key,
                startTimeUnixNano = start,
                timeUnixNano = now,
                count = h.count,
                sum = h.sum,
                bucketCounts = h.bucketCounts.toList(),
                explicitBounds = DURATION_BOUNDS_MS,
                min = h.min,
                max = h.max,
            )
        }

    private companion object {
        const val OPERATION_DURATION = "fenteno.operation.duration"
        const val HTTP_DURATION = "http.client.request.duration"
        const val HTTP_ERRORS = "fenteno.http.client.errors"
        const val UNIT_MS = "ms"
        const val UNIT_COUNT = "{error}"
        /** Upper bounds in milliseconds, from quick cache reads to slow store calls. */
        val DURATION_BOUNDS_MS = listOf(5.0, 10.0, 25.0, 50.0, 100.0, 250.0, 500.0, 1_000.0, 2_500.0, 5_000.0, 10_000.0, 30_000.0)
    }
}
