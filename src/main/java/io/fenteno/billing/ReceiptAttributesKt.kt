@file:JvmName("ReceiptAttributesKt")

package io.fenteno.billing

import io.fenteno.common.mapJsonValue
import kotlinx.serialization.json.JsonElement

// Keeps only the entries that map to a JSON value; returns null when none remain.
internal fun Map<String, Any>.toAttributeMap(): Map<String, JsonElement>? =
    entries.mapNotNull { entry ->
        entry.mapJsonValue()?.let { entry.key to it }
    }.toMap().takeIf { it.isNotEmpty() }
