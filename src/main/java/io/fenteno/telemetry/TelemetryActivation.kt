package io.fenteno.telemetry

/**
 * Which telemetry signals are armed for the current process: tracing and crash detection are
 * independently gated.
 */
internal data class TelemetryActivation(
    val tracing: Boolean,
    val crashDetection: Boolean,
) {
    /** Whether any signal is armed. */
    val isActive: Boolean get() = tracing || crashDetection

    companion object {
        /**
         * Both signals disarmed, so isActive is false; data-class equality matches any all-false
         * instance.
         */
        val OFF = TelemetryActivation(tracing = false, crashDetection = false)
    }
}
