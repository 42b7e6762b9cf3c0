package io.fenteno.network

import io.fenteno.network.PLYApiPaths.Keys
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The backend's answer to an event batch. Every event of the batch that is not listed in
 * [unacknowledgedEvents] was accepted and leaves the device's queue; the listed ones are sent
 * again later.
 */
@Serializable
internal data class EventResponse(
    @SerialName(Keys.UNACKNOWLEDGED_EVENTS_COUNT) val unacknowledgedEventsCount: Int? = null,
    @SerialName(Keys.UNACKNOWLEDGED_EVENTS) val unacknowledgedEvents: List<UnacknowledgedEvent> = emptyList(),
) {
    /** An event the backend did not take, by the id the SDK gave it. */
    @Serializable
    internal data class UnacknowledgedEvent(
        @SerialName(Keys.UNACKNOWLEDGED_EVENT_ID) val eventId: String,
    )
}
