package io.fenteno.telemetry

/**
 * Trace-id ratio sampler. Deterministic for a given (traceId, rate):
 * the same trace is always kept or always dropped at a given rate.
 *
 * Uses the lowest 56 bits (last 14 hex digits) of the trace id.
 */
internal object TraceIdRatioSampler {
    private const val LOW_BITS_HEX_LENGTH = 14
    private const val TWO_POW_56 = 72_057_594_037_927_936.0

    fun isSampled(traceId: String, rate: Double): Boolean {
        // Rate 1.0 or above keeps every trace, even a malformed id; NaN or 0.0 and below drop
        // every trace.
        if (rate >= 1.0) return true
        if (rate.isNaN() || rate <= 0.0) return false
        // An id shorter than 14 digits is used whole; a non-hex id is never sampled.
        val low = traceId.takeLast(LOW_BITS_HEX_LENGTH).toULongOrNull(16) ?: return false
        // At rate 0.25, a trace is kept when its low 56 bits are below 2^54.
        return low.toDouble() < rate * TWO_POW_56
    }
}
