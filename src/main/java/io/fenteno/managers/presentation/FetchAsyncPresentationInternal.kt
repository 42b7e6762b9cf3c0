package io.fenteno.managers.presentation

import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.models.presentation.PLYPresentationRequest

/**
 * Fetches the presentation that [request] names (placement, screen, flow, event or flow step) and
 * returns its public form tied to [request]. Throws the fetch error (e.g. an unknown placement).
 * Used by deeplinks, campaigns and the in-screen open actions.
 */
internal suspend fun Fenteno.fetchAsyncPresentationInternal(
    request: PLYPresentationRequest,
    displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT,
): PLYPresentationBase.Loaded =
    PLYPresentationManager.getPresentation(request, displayMode).toPublic(request)
