/*
 * Maps each presentation action to the ActionsOrchestrator call that carries it out and to the
 * ActionCompletion it reports. Purchase, restore and web checkout return whatever completion the
 * orchestrator computes (Succeeded, Failed, Cancelled, or Pending while a checkout is polled).
 * Every other branch does its work and returns Immediate. The when has no else branch, so a new
 * action kind needs its own branch here.
 */
package io.fenteno.common

import io.fenteno.ext.PLYEvent
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.managers.PLYEventManager
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PresentationProperties

/**
 * Called by ActionsOrchestrator.run once no interceptor has handled the action; anything thrown
 * here, other than cancellation, is caught there and reported as Failed.
 */
internal suspend fun executeAction(
    action: PLYPresentationAction,
    properties: PresentationProperties?,
): ActionCompletion = when (action) {
    is PLYPresentationAction.Purchase -> ActionsOrchestrator.purchase(action.plan, action.offer, properties)
    is PLYPresentationAction.Restore -> ActionsOrchestrator.restore(properties)
    is PLYPresentationAction.WebCheckout -> ActionsOrchestrator.openWebCheckout(
        action.url, action.clientReferenceId, action.queryParameterKey, action.webCheckoutProvider,
    )
    is PLYPresentationAction.Close -> {
        // Record the action's close reason on the current outcome before closing.
        if (PLYPresentationViewController.current != null) {
            // The outcome is updated only while a screen is current, but selfClose below runs
            // either way.
            PLYPresentationViewController.updateOutcome(
                PLYPresentationOutcome(closeReason = action.closeReason),
            )
        }
        // This branch passes isClosingFlow = false while CloseAll passes true; that flag is the
        // only difference between the two branches.
        PLYPresentationViewController.selfClose(isClosingFlow = false, closeReason = action.closeReason)
        // Immediate only ends the action; run then resets the screen to its normal state.
        ActionCompletion.Immediate
    }
    is PLYPresentationAction.CloseAll -> {
        if (PLYPresentationViewController.current != null) {
            PLYPresentationViewController.updateOutcome(
                PLYPresentationOutcome(closeReason = action.closeReason),
            )
        }
        PLYPresentationViewController.selfClose(isClosingFlow = true, closeReason = action.closeReason)
        ActionCompletion.Immediate
    }
    is PLYPresentationAction.Login -> { ActionsOrchestrator.login(); ActionCompletion.Immediate }
    is PLYPresentationAction.Navigate -> { ActionsOrchestrator.navigate(action.title, action.url); ActionCompletion.Immediate }
    is PLYPresentationAction.OpenPresentation -> { ActionsOrchestrator.openPresentation(action.presentationId, action.flowTransition, properties); ActionCompletion.Immediate }
    is PLYPresentationAction.OpenPlacement -> { ActionsOrchestrator.openPlacement(action.placementId, action.flowTransition, properties); ActionCompletion.Immediate }
    is PLYPresentationAction.PromoCode -> { ActionsOrchestrator.openPromoCode(); ActionCompletion.Immediate }
    is PLYPresentationAction.OpenFlowStep -> {
        // openNextFlowStep logs and swallows its own failures, so this branch returns Immediate
        // even when no step opened.
        ActionsOrchestrator.openNextFlowStep(
            action.flowActionId, action.isConditionalFlowAction, action.flowTransition,
        )
        ActionCompletion.Immediate
    }
    is PLYPresentationAction.TrackEvent -> {
        // The custom event carries an empty attribute map and the screen's public presentation, or
        // null without properties.
        PLYEventManager.newEvent(PLYEvent.Custom(action.eventName, emptyMap(), properties?.presentation?.toPublic()))
        ActionCompletion.Immediate
    }
}
