package io.fenteno.ext.presentation

import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYWebCheckoutProvider
import io.fenteno.views.presentation.models.PLYTransition

/**
 * An action that a presentation screen asks the SDK to run (a button tap, a link, a flow step).
 *
 * Each subclass is also the key under which an app registers an interceptor with
 * `Fenteno.interceptAction<T>` (or `interceptAction(Class, callback)` from Java): the interceptor
 * sees the action first and either handles it or lets the SDK run it.
 */
sealed class PLYPresentationAction {

    /** Closes the current screen only. */
    data class Close(val closeReason: PLYCloseReason) : PLYPresentationAction()

    /** Closes every SDK screen, the whole flow included. */
    data class CloseAll(val closeReason: PLYCloseReason) : PLYPresentationAction()

    /** Asks the app to log the user in; the app handles it through an interceptor. */
    object Login : PLYPresentationAction()

    /** Restores the user's earlier purchases from the store. */
    object Restore : PLYPresentationAction()

    /** Opens the store's promo code redemption page. */
    object PromoCode : PLYPresentationAction()

    /** Opens [url] (a web page, or a QR code of it on TV), titled [title]. */
    data class Navigate(val title: String?, val url: String) : PLYPresentationAction()

    /** Buys [plan], with the promotional [offer] when one is chosen. */
    data class Purchase(val plan: PLYPlan, val offer: PLYPromoOffer?) : PLYPresentationAction()

    /** Opens the presentation [presentationId] on top of the current one. */
    data class OpenPresentation(
        val presentationId: String,
        val flowTransition: PLYTransition?,
    ) : PLYPresentationAction()

    /** Opens the presentation of placement [placementId] on top of the current one. */
    data class OpenPlacement(
        val placementId: String,
        val flowTransition: PLYTransition?,
    ) : PLYPresentationAction()

    /** Starts a web checkout at [url] through [webCheckoutProvider]. */
    data class WebCheckout(
        val url: String,
        val clientReferenceId: String?,
        val queryParameterKey: String?,
        val webCheckoutProvider: PLYWebCheckoutProvider,
    ) : PLYPresentationAction()

    /**
     * Opens the flow step that the current step's action [flowActionId] leads to. A conditional
     * action is resolved by the backend; an unconditional one may come from the cache.
     */
    data class OpenFlowStep(
        val flowActionId: String,
        val isConditionalFlowAction: Boolean,
        val flowTransition: PLYTransition?,
    ) : PLYPresentationAction()

    /** Sends the custom event [eventName]. */
    data class TrackEvent(val eventName: String) : PLYPresentationAction()
}
