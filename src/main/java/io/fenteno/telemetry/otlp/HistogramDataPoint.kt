/*
 * One histogram data point: attributes, time window, count, sum, bucket counts with their bounds,
 * and optional extremes.
 */
package io.fenteno.telemetry.otlp

internal data class HistogramDataPoint(
    val attributes: List<KeyValue>,
    val startTimeUnixNano: Long,
    val timeUnixNano: Long,
    val count: Long,
    val sum: Double,
    val bucketCounts: List<Long>,
    val explicitBounds: List<Double>,
    val min: Double? = null,
    val max: Double? = null,
)
