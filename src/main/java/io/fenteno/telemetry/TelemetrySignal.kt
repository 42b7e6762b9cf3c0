/*
 * Names the three OTLP signal kinds, each paired with a lowercase wire string.
 */
package io.fenteno.telemetry

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal enum class TelemetrySignal(val wireName: String) {
    TRACES("traces"),
    LOGS("logs"),
    METRICS("metrics"),
}
