/*
 * Captures the session storage and the user's attributes as JSON attribute maps and bundles both
 * into one ReceiptAttributes value.
 */
package io.fenteno.billing

import io.fenteno.managers.PLYSessionManager
import io.fenteno.storage.userData.PLYUserDataStorage
import kotlinx.serialization.json.JsonElement

/**
 * Attributes attached to a receipt: built-in session values and custom user attributes.
 */
internal data class ReceiptAttributes(
    val builtIn: Map<String, JsonElement>? = null,
    val custom: Map<String, JsonElement>? = null,
) {
    companion object {
        fun snapshot(): ReceiptAttributes {
            // runCatching turns any thrown error into a null map for that source only, so one
            // failing source does not lose the other.
            val builtIn = runCatching { PLYSessionManager.sessionStorageToMap().toAttributeMap() }.getOrNull()
            val custom = runCatching { PLYUserDataStorage.userAttributes.toAttributeMap() }.getOrNull()
            return ReceiptAttributes(builtIn = builtIn, custom = custom)
        }
    }
}
