/*
 * Converts arbitrary Kotlin values into kotlinx.serialization JSON elements, dropping anything
 * that cannot be represented. Entry values, lists and maps all go through toJsonValue, which
 * recurses into nested lists and maps. Unsupported types and non-finite numbers become null, and
 * the list and map converters skip those with mapNotNull.
 */
package io.fenteno.common

import android.os.Build
import io.fenteno.internal.util.DateUtils
import java.time.Instant
import java.util.Date
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Converts the entry's value to a JsonElement, or null when the value is null or unsupported.
 */
internal fun Map.Entry<String, Any?>.mapJsonValue(): JsonElement? {
    return value?.toJsonValue()
}

/**
 * JsonPrimitive is matched first, so an existing element passes through unchanged unless it holds
 * a non-finite number.
 */
private fun Any.toJsonValue(): JsonElement? = when(this) {
    is JsonPrimitive -> {
        // Checking number validity
        val number = if (this.isString) null else this.doubleOrNull
        // A NaN or infinite numeric primitive, such as JsonPrimitive(Double.NaN), yields null;
        // string primitives are never read as numbers.
        if ( number != null && !number.isFinite()) {
            null
        } else {
            this
        }
    }
    is Date -> JsonPrimitive(DateUtils.toISO8601(this))
    is String -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    // Numbers
    is Int -> JsonPrimitive(this)
    is Long -> JsonPrimitive(this)
    is Float -> if (this.isFinite()) JsonPrimitive(this) else null
    is Double -> if (this.isFinite()) JsonPrimitive(this) else null
    // Arrays
    is Array<*> -> this.toJsonArray()
    is List<*> -> this.toJsonElement()
    // Map
    is Map<*,*> -> this.toJsonElement()
    // Instant is only available from API 26
    else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this is Instant) JsonPrimitive(this.toString()) else null
}

/**
 * Only arrays whose elements are all one supported type convert, so arrayOf("a", 1) returns null,
 * while an empty array gives an empty JsonArray.
 */
private fun Array<*>.toJsonArray(): JsonElement? = when {
    all { it is String } -> JsonArray((this as Array<String>).map { JsonPrimitive(it) })
    all { it is Int } -> JsonArray((this as Array<Int>).map { JsonPrimitive(it) })
    all { it is Long } -> JsonArray((this as Array<Long>).map { JsonPrimitive(it) })
    all { it is Float } -> JsonArray((this as Array<Float>).mapNotNull { if (it.isFinite()) JsonPrimitive(it) else null })
    all { it is Double } -> JsonArray((this as Array<Double>).mapNotNull { if (it.isFinite()) JsonPrimitive(it) else null })
    all { it is Boolean } -> JsonArray((this as Array<Boolean>).map { JsonPrimitive(it) })
    else -> null
}

fun List<*>.toJsonElement(): JsonElement = JsonArray(
    this.mapNotNull { it?.toJsonValue() })

fun Map<*,*>.toJsonElement(): JsonElement = JsonObject(
    this.entries.mapNotNull { (key, value) ->
        val keyString = key as? String ?: return@mapNotNull null
        // Non-String keys, null values and unconvertible values are left out, so mapOf("a" to
        // Double.NaN, 1 to "x") becomes an empty object.
        val json = value?.toJsonValue() ?: return@mapNotNull null
        keyString to json
    }.toMap()
)
