package io.fenteno.ext.presentation

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Free-form key/value metadata that the console attaches to a presentation (the response's
 * `metadata` object). Kept as JSON so any value shape survives; [string] reads a text value.
 * It travels with [PLYPresentationBase.Loaded], parcelled as JSON by [PresentationMetadataParceler].
 */
@Serializable
data class PLYPresentationMetadata(
    val values: JsonObject = JsonObject(emptyMap()),
) {
    /** The raw JSON value stored under [key], or null when the key is absent. */
    operator fun get(key: String): JsonElement? = values[key]

    /** The value under [key] as text when it is a JSON primitive, or null otherwise. */
    fun string(key: String): String? = (values[key] as? JsonPrimitive)?.contentOrNull
}
