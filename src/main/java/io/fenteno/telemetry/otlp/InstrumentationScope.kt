/*
 * Builds the OTLP scope object, pairing the fixed library scope name with a caller-supplied
 * version string.
 */
package io.fenteno.telemetry.otlp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class InstrumentationScope(val version: String) {
    fun toJson(): JsonObject = buildJsonObject {
        put("name", OTLP_SCOPE_NAME)
        put("version", version)
    }
}
