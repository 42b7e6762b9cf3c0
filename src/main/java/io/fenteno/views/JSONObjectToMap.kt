package io.fenteno.views

import org.json.JSONArray
import org.json.JSONObject

/**
 * The object as a Kotlin map, nested objects as maps and arrays as lists. JSON nulls are left out,
 * since the map holds no null values.
 */
internal fun JSONObject.toMap(): Map<String, Any> {
    val map = LinkedHashMap<String, Any>()
    keys().forEach { key ->
        toKotlinValue(opt(key))?.let { map[key] = it }
    }
    return map
}

/** The array as a list, with the same conversion of its elements as [toMap]. */
private fun JSONArray.toList(): List<Any> =
    (0 until length()).mapNotNull { index -> toKotlinValue(opt(index)) }

private fun toKotlinValue(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> value.toMap()
    is JSONArray -> value.toList()
    else -> value
}
