/*
 * A three-way toggle in which UNSET stays distinct from an explicit ON or OFF.
 */
package io.fenteno.telemetry

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
enum class TelemetryToggleState {
    UNSET,
    ON,
    OFF,
}
