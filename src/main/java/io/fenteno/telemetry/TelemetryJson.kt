package io.fenteno.telemetry

import androidx.annotation.RestrictTo
import kotlinx.serialization.json.Json

/** Shared codec for OTLP payloads — lenient, never emits null fields. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal object TelemetryJson {
    val json: Json = Json {
        isLenient = true
        ignoreUnknownKeys = true
        coerceInputValues = true
        // Null properties are left out of the output, and absent nullable fields decode as null.
        explicitNulls = false
        encodeDefaults = true
        useAlternativeNames = false
    }
}
