package io.fenteno.managers

import io.fenteno.ext.PLYEvent
import io.fenteno.ext.presentation.PLYPresentationBase

/**
 * Events of a presentation's life on screen. Kept apart from the display code so SDK screens and
 * the app's own (CLIENT) screens report the same way.
 */
internal object PLYPresentationEventLifecycle {

    /**
     * Reports that [presentation] is on display. The PRESENTATION_VIEWED event also counts the
     * display for campaign caps (see `PLYEventManager`).
     */
    fun onDisplayed(presentation: PLYPresentationBase.Loaded) {
        PLYEventManager.newEvent(PLYEvent.PresentationViewed(presentation))
    }
}
