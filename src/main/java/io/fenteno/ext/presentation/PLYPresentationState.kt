package io.fenteno.ext.presentation

import io.fenteno.models.PLYError

/**
 * Life cycle of a presentation, published by [PLYPresentationBase.state].
 *
 * A [PLYPresentationBase.Prepared] goes [Idle] → [Loading] → [Ready] while it is preloaded, then
 * mirrors the terminal state ([Closed] or [Error]) of the screen it displayed. A
 * [PLYPresentationBase.Loaded] goes [Idle] → [Displayed] → [Dismissed] → [Closed], or to [Error]
 * when it cannot be shown.
 */
sealed class PLYPresentationState {
    /** Nothing has happened yet. */
    object Idle : PLYPresentationState()

    /** The presentation is being fetched. */
    object Loading : PLYPresentationState()

    /** The presentation was fetched and can be displayed. */
    object Ready : PLYPresentationState()

    /** The screen is on display. */
    object Displayed : PLYPresentationState()

    /** The screen was dismissed with [outcome]; [Closed] follows. */
    data class Dismissed(val outcome: PLYPresentationOutcome) : PLYPresentationState()

    /** The screen is gone, for [reason] (null when the system closed it without one). Terminal. */
    data class Closed(val reason: PLYCloseReason?) : PLYPresentationState()

    /** The presentation could not be fetched or shown. Terminal. */
    data class Error(val error: PLYError) : PLYPresentationState()
}
