package io.fenteno.telemetry

import androidx.annotation.RestrictTo

/**
 * Operational mode of telemetry, parsed from a backend value.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal enum class TelemetryMode {
    ENABLED,

    LOCAL,

    TESTFLIGHT,

    CLIENT_DEFERRED,

    DISABLED,

    /** Unknown / unparsed backend value. */
    UNSET;

    companion object {
        /**
         * Matching ignores case, so "ENABLED" and "Enabled" both give ENABLED; null, blank or any
         * other string gives UNSET.
         */
        fun from(value: String?): TelemetryMode = when (value?.lowercase()) {
            "enabled" -> ENABLED
            "local" -> LOCAL
            "testflight" -> TESTFLIGHT
            "client_deferred" -> CLIENT_DEFERRED
            "disabled" -> DISABLED
            else -> UNSET
        }
    }
}
