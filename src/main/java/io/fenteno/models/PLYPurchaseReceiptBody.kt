/*
 * Serializable request body pairing an optional receipt with built-in and custom attribute maps
 * under snake_case keys; every field, and each map value, may be null.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class PLYPurchaseReceiptBody(
    @SerialName("receipt")
    val receipt: PLYPurchaseReceipt? = null,
    @SerialName("built_in_attributes")
    val builtInAttributes: Map<String, JsonElement?>? = null,
    @SerialName("custom_attributes")
    val customAttributes: Map<String, JsonElement?>? = null
)
