/*
 * Serializes one attribute entry to OTLP/JSON, nesting the value's own JSON under its key.
 */
package io.fenteno.telemetry.otlp

import androidx.annotation.RestrictTo
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A single OTLP attribute/resource entry. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal data class KeyValue(val key: String, val value: AnyValue) {
    /**
     * Produces {key, value}, where the value's JSON comes from AnyValue.toJson.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("key", key)
        put("value", value.toJson())
    }
}
