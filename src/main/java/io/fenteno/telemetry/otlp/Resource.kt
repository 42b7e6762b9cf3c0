package io.fenteno.telemetry.otlp

import androidx.annotation.RestrictTo
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray

/** The OTLP resource: the attributes describing the SDK, device and app of every envelope. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal data class Resource(val attributes: List<KeyValue>) {
    fun toJson(): JsonObject = buildJsonObject {
        putJsonArray("attributes") { attributes.forEach { add(it.toJson()) } }
    }
}
