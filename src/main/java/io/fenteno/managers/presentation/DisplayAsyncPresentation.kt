package io.fenteno.managers.presentation

import android.content.Context
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.presentation.models.PLYTransition

/**
 * Fetches the presentation of [placementId] and shows it in the flow activity with [transition].
 * [callback] receives the outcome when the screen is dismissed; when it is null the default
 * dismiss handler does. Throws when the presentation cannot be fetched or is not one the SDK
 * displays (CLIENT, DEACTIVATED).
 */
internal suspend fun displayAsyncPresentation(
    context: Context,
    placementId: String,
    transition: PLYTransition?,
    callback: ((PLYPresentationOutcome) -> Unit)?,
) {
    val loaded = Fenteno.fetchAsyncPresentationInternal(PLYPresentationRequest(placementId = placementId))
    loaded.onDismissed = callback
    loaded.displayInternal(context, transition)
}
