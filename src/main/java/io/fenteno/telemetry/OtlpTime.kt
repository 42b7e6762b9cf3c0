/*
 * Converts whole or fractional epoch milliseconds to Unix nanoseconds by splitting off the whole
 * seconds first.
 */
package io.fenteno.telemetry

import kotlin.math.floor

/**
 * Epoch-millisecond → Unix-nano conversion. Rounds to the nearest nanosecond.
 */
internal object OtlpTime {
    fun unixNanoFromEpochMillis(epochMillis: Double): Long {
        // Floor keeps the remainder in 0..1000, so 1500.5 gives 1 s plus 500_500_000 ns, which is
        // 1_500_500_000.
        val seconds = floor(epochMillis / 1_000).toLong()
        val millisRemainder = epochMillis - seconds.toDouble() * 1_000
        val nanosRemainder = Math.round(millisRemainder * 1_000_000)
        return seconds * 1_000_000_000L + nanosRemainder
    }

    fun unixNanoFromEpochMillis(epochMillis: Long): Long =
        unixNanoFromEpochMillis(epochMillis.toDouble())
}
