package io.fenteno.common

import io.fenteno.ext.ActionType
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.internal.presentation.models.Action
import io.fenteno.models.PLYWebCheckoutProvider
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PresentationProperties
import kotlinx.coroutines.Job

/**
 * Runs this action of a screen, a campaign trigger or a markdown link: it becomes the matching
 * [PLYPresentationAction] and is queued on [ActionsOrchestrator], where interceptors see it.
 * [properties] describe the screen it comes from (the current screen by default).
 *
 * Selection types (`select_plan`, `select_presentation`, `select_options`, `validate_options`)
 * only change what a screen shows and are handled by the screen itself; here they are skipped, as
 * is an action missing the parameter it needs.
 *
 * Returns the orchestrator's job, or null when the action was skipped, so the screen can give the
 * tapped control back at once.
 */
internal suspend fun Action.start(
    properties: PresentationProperties? = PLYPresentationViewController.current,
): Job? {
    val action = toPresentationAction()
    if (action == null) {
        PLYLogger.w("[Actions] Action ${type.value} with $parameters cannot run here; skipped")
        return null
    }
    return ActionsOrchestrator.enqueue(action, properties, false)
}

/** The presentation action this action stands for, or null when it has none or lacks a parameter. */
private suspend fun Action.toPresentationAction(): PLYPresentationAction? {
    val p = parameters
    return when (type) {
        ActionType.close -> PLYPresentationAction.Close(PLYCloseReason.ACTION)
        ActionType.close_all -> PLYPresentationAction.CloseAll(PLYCloseReason.ACTION)
        ActionType.login -> PLYPresentationAction.Login
        ActionType.restore -> PLYPresentationAction.Restore
        ActionType.promo_code -> PLYPresentationAction.PromoCode
        ActionType.navigate -> p.url?.let { PLYPresentationAction.Navigate(p.title, it) }
        ActionType.purchase -> {
            // The plan is looked up among the app's products, so its store details are known.
            val plan = Fenteno.plan(p.planId) ?: return null
            val offer = p.offerId?.let { offerId -> plan.promoOffers.firstOrNull { it.storeOfferId == offerId } }
            PLYPresentationAction.Purchase(plan, offer)
        }
        ActionType.open_presentation -> p.presentationId?.let { PLYPresentationAction.OpenPresentation(it, p.transition) }
        ActionType.open_placement -> p.placementId?.let { PLYPresentationAction.OpenPlacement(it, p.transition) }
        ActionType.open_flow_step -> p.flowActionId?.let {
            PLYPresentationAction.OpenFlowStep(it, p.isConditional, p.transition)
        }
        // A triggered event is sent like a tracked one, so it can start a campaign.
        ActionType.track_event,
        ActionType.trigger_event -> p.eventName?.let { PLYPresentationAction.TrackEvent(it) }
        ActionType.web_checkout -> p.url?.let {
            PLYPresentationAction.WebCheckout(
                url = it,
                clientReferenceId = p.clientReferenceId,
                queryParameterKey = p.queryParameterKey,
                webCheckoutProvider = p.provider ?: PLYWebCheckoutProvider.OTHER,
            )
        }
        ActionType.select_plan,
        ActionType.select_presentation,
        ActionType.select_options,
        ActionType.validate_options -> null
    }
}
