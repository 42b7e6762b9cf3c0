package io.fenteno.views.flows

import io.fenteno.ext.presentation.PLYPresentationBase

/**
 * Told by the presentation manager when a screen is on display, while a flow of SDK screens is
 * open (see [PLYFlowManager]).
 */
internal fun interface PLYFlowListener {
    fun onPresentationReady(presentation: PLYPresentationBase.Loaded)
}
