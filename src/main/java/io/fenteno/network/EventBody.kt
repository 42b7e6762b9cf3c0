package io.fenteno.network

import io.fenteno.network.PLYApiPaths.Keys
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The body of an event batch: the events in queue order. */
@Serializable
internal data class EventBody(
    @SerialName(Keys.EVENTS) val events: List<EventDto>,
)
