package io.fenteno.telemetry

import androidx.annotation.RestrictTo

/** Optional identity hints for telemetry. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
data class TelemetryIdentity(
    val anonymousUserId: String? = null,
    val vendorUserId: String? = null,
    val store: String? = null,
    val storeCountry: String? = null,
)
