package io.fenteno.network

import io.fenteno.models.PLYEventProperties
import io.fenteno.network.PLYApiPaths.Keys
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One event as it is queued on the device and sent in a batch. It is a data class because the
 * event channels compare events by value when they remove the acknowledged ones.
 */
@Serializable
internal data class EventDto(
    @SerialName(Keys.EVENT_ID) val id: String,
    @SerialName(Keys.EVENT_NAME) val name: String,
    @SerialName(Keys.EVENT_PROPERTIES) val properties: PLYEventProperties,
    @SerialName(Keys.EVENT_USER_ATTRIBUTES) val userAttributes: Map<String, JsonElement?>? = null,
    @SerialName(Keys.EVENT_BUILT_IN_ATTRIBUTES) val builtInAttributes: Map<String, JsonElement?>? = null,
)
