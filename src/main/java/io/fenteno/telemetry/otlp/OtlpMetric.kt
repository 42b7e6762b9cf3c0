package io.fenteno.telemetry.otlp

import androidx.annotation.RestrictTo
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * One OTLP metric with its data points. Both kinds carry delta temporality: each snapshot holds
 * only what was recorded since the previous one.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal sealed class OtlpMetric {
    abstract val name: String
    abstract val unit: String

    /** A duration distribution, e.g. operation or HTTP request durations. */
    data class Histogram(
        override val name: String,
        override val unit: String,
        val dataPoints: List<HistogramDataPoint>,
    ) : OtlpMetric()

    /** A monotonic counter, e.g. HTTP request errors. */
    data class Sum(
        override val name: String,
        override val unit: String,
        val dataPoints: List<NumberDataPoint>,
    ) : OtlpMetric()

    /** One counter value for one attribute set. */
    data class NumberDataPoint(
        val attributes: List<KeyValue>,
        val startTimeUnixNano: Long,
        val timeUnixNano: Long,
        val value: Long,
    )

    /** OTLP/JSON: int64 fields (times, counts, asInt) are written as strings. */
    fun toJson(): JsonObject = buildJsonObject {
        put("name", name)
        put("unit", unit)
        when (val metric = this@OtlpMetric) {
            is Histogram -> putJsonObject("histogram") {
                putJsonArray("dataPoints") { metric.dataPoints.forEach { add(it.toJson()) } }
                put("aggregationTemporality", AGGREGATION_TEMPORALITY_DELTA)
            }
            is Sum -> putJsonObject("sum") {
                putJsonArray("dataPoints") {
                    metric.dataPoints.forEach { point ->
                        addJsonObject {
                            putJsonArray("attributes") { point.attributes.forEach { add(it.toJson()) } }
                            put("startTimeUnixNano", point.startTimeUnixNano.toString())
                            put("timeUnixNano", point.timeUnixNano.toString())
                            put("asInt", point.value.toString())
                        }
                    }
                }
                put("aggregationTemporality", AGGREGATION_TEMPORALITY_DELTA)
                put("isMonotonic", true)
            }
        }
    }

    private companion object {
        const val AGGREGATION_TEMPORALITY_DELTA = 1
    }
}

/** Optional min and max are left out when absent. */
private fun HistogramDataPoint.toJson(): JsonObject = buildJsonObject {
    putJsonArray("attributes") { attributes.forEach { add(it.toJson()) } }
    put("startTimeUnixNano", startTimeUnixNano.toString())
    put("timeUnixNano", timeUnixNano.toString())
    put("count", count.toString())
    put("sum", sum)
    putJsonArray("bucketCounts") { bucketCounts.forEach { add(JsonPrimitive(it.toString())) } }
    putJsonArray("explicitBounds") { explicitBounds.forEach { add(JsonPrimitive(it)) } }
    min?.let { put("min", it) }
    max?.let { put("max", it) }
}
