package io.fenteno.telemetry

import androidx.annotation.RestrictTo

/**
 * Telemetry signal families and their wire names.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal enum class SignalFamily(val wireName: String) {
    /**
     * wireName is the serialized value; renaming a constant leaves it unchanged.
     */
    TRACING("tracing"),
    CRASH("crash"),
}
