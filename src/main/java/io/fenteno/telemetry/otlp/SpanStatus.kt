package io.fenteno.telemetry.otlp

import androidx.annotation.RestrictTo
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** OTLP span status: unset for a normal end, error with a message for a failure. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal sealed class SpanStatus {
    object Unset : SpanStatus()

    data class Error(val message: String) : SpanStatus()

    /** Unset is {"code":0}; an error is {"code":2,"message":…}. */
    fun toJson(): JsonObject = buildJsonObject {
        when (val status = this@SpanStatus) {
            Unset -> put("code", 0)
            is Error -> {
                put("code", 2)
                put("message", status.message)
            }
        }
    }
}
