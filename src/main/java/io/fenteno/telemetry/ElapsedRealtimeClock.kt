package io.fenteno.telemetry

import android.os.SystemClock

// Monotonic time source in milliseconds since boot.
internal object ElapsedRealtimeClock : () -> Long {
    /**
     * Keeps counting through deep sleep and ignores wall-clock changes.
     */
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
