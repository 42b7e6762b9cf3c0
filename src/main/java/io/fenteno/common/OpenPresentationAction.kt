/*
 * Fetches the presentation with the given id and displays it over the current screen. It passes on
 * the current screen's background and close-button colours and the current presentation as the
 * previous one. Failures are logged and not rethrown, while cancellation propagates.
 */
package io.fenteno.common

import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import io.fenteno.managers.presentation.fetchAsyncPresentationInternal
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PresentationProperties
import io.fenteno.views.presentation.models.PLYTransition

import java.util.concurrent.CancellationException

internal suspend fun openPresentationAction(presentationId: String, properties: PresentationProperties?, transition: PLYTransition?) {
    try {
        val presentationRequest = PLYPresentationRequest(
            presentationId = presentationId,
            backgroundColor = properties?.presentation?.backgroundColor(),
            closeButtonColor = properties?.presentation?.closeButtonColor(),
            previousPresentation = properties?.presentation?.toPublic(),
        )
        val presentationResult = Fenteno.fetchAsyncPresentationInternal(presentationRequest)
        // Falls back to the application context when no screen activity is known.
        val currentActivity = PLYPresentationViewController.currentActivity ?: PLYManager.requireContext()
        presentationResult.display(context = currentActivity, transition = transition)
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the caller's coroutine is not logged as a display error.
        throw e
    } catch (e: Throwable) {
        PLYLogger.e("Error displaying presentation $presentationId", e)
    }
}
