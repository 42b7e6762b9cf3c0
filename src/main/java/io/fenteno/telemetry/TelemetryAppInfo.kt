package io.fenteno.telemetry

import androidx.annotation.RestrictTo

/** Host-app identity. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
data class TelemetryAppInfo(
    val bundleId: String,
    val version: String,
    val name: String,
)
