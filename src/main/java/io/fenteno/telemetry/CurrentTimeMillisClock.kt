package io.fenteno.telemetry

// Wall-clock time source in milliseconds.
internal object CurrentTimeMillisClock : () -> Long {
    /**
     * Can jump when the device clock is changed, so it does not suit measuring durations.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
