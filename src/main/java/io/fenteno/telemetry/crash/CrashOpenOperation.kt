/*
 * Holds one operation that was still open when a crash happened, and converts a list of them to
 * and from JSON; toJson leaves out parentSpanId when it is null, and parseAll reads a missing key
 * back as null.
 */
package io.fenteno.telemetry.crash

import androidx.annotation.RestrictTo
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
data class CrashOpenOperation(
    val traceId: String,
    val spanId: String,
    val parentSpanId: String?,
    val name: String,
    val startTimeUnixNano: Long,
    val sampled: Boolean,
) {
    internal fun toJson(): JsonObject = buildJsonObject {
        put("traceId", traceId)
        put("spanId", spanId)
        parentSpanId?.let { put("parentSpanId", it) }
        put("name", name)
        put("startTimeUnixNano", startTimeUnixNano)
        put("sampled", sampled)
    }

    companion object {
        internal fun parseAll(element: JsonElement?): List<CrashOpenOperation> {
            // A null or non-array element gives an empty list, and any entry that is not an
            // object, lacks traceId, spanId, name or startTimeUnixNano, or has a non-integer start
            // time is dropped on its own rather than failing the whole list.
            return element?.let { runCatching { it.jsonArray }.getOrNull() }.orEmpty().mapNotNull { operation ->
                runCatching {
                    val obj = operation.jsonObject
                    // sampled falls back to true when the key is missing or not a boolean, so
                    // "sampled": "yes" parses as true.
                    CrashOpenOperation(
                        traceId = obj.getValue("traceId").jsonPrimitive.content,
                        spanId = obj.getValue("spanId").jsonPrimitive.content,
                        parentSpanId = obj["parentSpanId"]?.jsonPrimitive?.content,
                        name = obj.getValue("name").jsonPrimitive.content,
                        startTimeUnixNano = obj.getValue("startTimeUnixNano").jsonPrimitive.long,
                        sampled = obj["sampled"]?.jsonPrimitive?.booleanOrNull ?: true,
                    )
                }.getOrNull()
            }
        }
    }
}
