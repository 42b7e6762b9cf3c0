package io.fenteno.ext

import io.fenteno.ext.presentation.PLYPresentationBase

/**
 * Lets the app decide when a presentation opened by a deeplink or a campaign is shown. When set
 * on `Fenteno.uiHandler`, the SDK hands it each such [presentation] instead of displaying it, and
 * shows it only when the app calls [proceed].
 */
fun interface PLYUIHandler {
    fun onPresentation(presentation: PLYPresentationBase.Loaded, proceed: () -> Unit)
}
