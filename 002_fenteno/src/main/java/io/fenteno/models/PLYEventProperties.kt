package io.fenteno.models

import io.fenteno.common.mapJsonValue
import io.fenteno.ext.PLYLogger
import kotlinx.serialization.json.JsonElement

/**
 * Converts custom event properties to JSON values.
 *
 * Returns `null` when the map is empty or no property remains. A value that cannot be
 * expressed as JSON is dropped with a warning; the remaining properties are kept.
 */
fun Map<String, Any?>.toCustomEventProperties(): Map<String, JsonElement>? {
    if (this.isEmpty()) return null
    // A map whose entries are all dropped returns null, the same as an empty map.
    return this.mapNotNull { entry ->
        val jsonValue = mapJsonValue(entry)
        if (jsonValue != null) {
            entry.key to jsonValue
        } else if (entry.value != null) {
            PLYLogger.w(
                "Custom event property \"${entry.key}\" was dropped: a value of type " +
                    "${entry.value?.javaClass?.simpleName} cannot be sent as JSON."
            )
            null
        } else {
            null
        }
    }.toMap().takeIf { it.isNotEmpty() }
}
