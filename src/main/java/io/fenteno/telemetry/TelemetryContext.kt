package io.fenteno.telemetry

import androidx.annotation.RestrictTo

/**
 * Distribution flavor stamped on telemetry.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal enum class TelemetryContext {
    /**
     * Names are lowercase; renaming one changes its name string.
     */
    development,
    preproduction,
    production
}
