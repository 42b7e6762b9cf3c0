/*
 * Opens a placement's presentation over the current screen. It builds a request from the placement
 * id and the calling screen, fetches the presentation, then displays it. Fetch or display failures
 * are logged and the function returns normally, while coroutine cancellation still propagates.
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

internal suspend fun openPlacementAction(id: String, properties: PresentationProperties?, transition: PLYTransition?) {
    // The caller's colors and presentation carry over when properties are given. Without a
    // transition, no display mode override is set.
    val presentationRequest = PLYPresentationRequest(
        placementId = id,
        backgroundColor = properties?.presentation?.backgroundColor(),
        closeButtonColor = properties?.presentation?.closeButtonColor(),
        previousPresentation = properties?.presentation?.toPublic(),
        displayModeOverride = transition?.type?.value,
    )
    try {
        val presentationResult = Fenteno.fetchAsyncPresentationInternal(presentationRequest)
        // The caller is reset to its normal state on both success and failure, so its loading
        // state never lingers.
        PLYPresentationViewController.resetToNormalState(properties)
        // Falls back to the app context when no activity is tracked.
        val currentActivity = PLYPresentationViewController.currentActivity ?: PLYManager.requireContext()
        presentationResult.display(context = currentActivity, transition = transition)
    } catch (e: CancellationException) {
        // Rethrown before the generic catch, so a cancelled scope stops here instead of being
        // logged as a fetch error.
        throw e
    } catch (e: Throwable) {
        PLYPresentationViewController.resetToNormalState(properties)
        PLYLogger.e("Error fetching presentation for openPlacement action", e)
    }
}
