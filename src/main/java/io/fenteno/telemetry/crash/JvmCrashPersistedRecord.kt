/*
 * Turns a JVM crash into a JSON object string and rebuilds it from that text. toJson always writes
 * the required fields and writes optional ones only when present. The companion parse reads the
 * text back leniently: it fills defaults for absent fields and returns null instead of throwing.
 */
package io.fenteno.telemetry.crash

import androidx.annotation.RestrictTo
import io.fenteno.telemetry.TelemetryJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The persisted JVM crash.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal data class JvmCrashPersistedRecord(
    val attribution: AnrAttribution,
    val faultingFrame: String?,
    val exceptionType: String,
    val message: String,
    val stacktraceJson: String,
    val timestampMillis: Long,
    val threadId: Long? = null,
    val threadName: String? = null,
    val sessionId: String? = null,
    /** Open operations at crash time. */
    val openOperations: List<CrashOpenOperation> = emptyList(),
) {
    /**
     * Null optional fields and an empty operation list are left out rather than written, so parse
     * sees them as absent keys.
     */
    fun toJson(): String = buildJsonObject {
        put("attribution", attribution.wireValue)
        faultingFrame?.let { put("faultingFrame", it) }
        put("exceptionType", exceptionType)
        put("message", message)
        put("stacktraceJson", stacktraceJson)
        put("timestampMillis", timestampMillis)
        threadId?.let { put("threadId", it) }
        threadName?.let { put("threadName", it) }
        sessionId?.let { put("sessionId", it) }
        if (openOperations.isNotEmpty()) put("openOperations", openOperations.toJsonArray())
    }.toString()

    companion object {
        // Missing keys fall back to "unknown", an empty message, "{}" and 0. A non-numeric
        // threadId becomes null through longOrNull, but a non-numeric timestampMillis makes long
        // throw, which fails the whole parse.
        fun parse(text: String): JvmCrashPersistedRecord? = try {
            val obj = TelemetryJson.json.parseToJsonElement(text).jsonObject
            JvmCrashPersistedRecord(
                attribution = when (obj["attribution"]?.jsonPrimitive?.content) {
                    // Only the FaultingFrame wire value maps back to FaultingFrame; a missing or
                    // unrecognized value becomes InStack.
                    AnrAttribution.FaultingFrame.wireValue -> AnrAttribution.FaultingFrame
                    else -> AnrAttribution.InStack
                },
                faultingFrame = obj["faultingFrame"]?.jsonPrimitive?.content,
                exceptionType = obj["exceptionType"]?.jsonPrimitive?.content ?: "unknown",
                message = obj["message"]?.jsonPrimitive?.content.orEmpty(),
                stacktraceJson = obj["stacktraceJson"]?.jsonPrimitive?.content ?: "{}",
                timestampMillis = obj["timestampMillis"]?.jsonPrimitive?.long ?: 0L,
                threadId = obj["threadId"]?.jsonPrimitive?.longOrNull,
                threadName = obj["threadName"]?.jsonPrimitive?.content,
                sessionId = obj["sessionId"]?.jsonPrimitive?.content,
                openOperations = CrashOpenOperation.parseAll(obj["openOperations"]),
            )
        } catch (e: Throwable) {
            // Malformed JSON, a non-object root or a non-primitive field all end up here as null.
            null
        }
    }
}

/**
 * Adds each operation's toJson element in list order.
 */
private fun List<CrashOpenOperation>.toJsonArray(): JsonArray = buildJsonArray {
    forEach { add(it.toJson()) }
}
