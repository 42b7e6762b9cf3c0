package io.fenteno.common

import io.fenteno.ext.PLYInterceptResult
import io.fenteno.ext.presentation.PLYPresentationAction

/**
 * Returns the stable telemetry string for this action's type.
 */
internal fun PLYPresentationAction.telemetryActionType(): String = when (this) {
    is PLYPresentationAction.Close -> "close"
    is PLYPresentationAction.CloseAll -> "closeAll"
    // Login, Restore and PromoCode are matched by equality rather than a type check. Without an
    // else branch, a new action type fails to compile until mapped.
    PLYPresentationAction.Login -> "login"
    is PLYPresentationAction.Navigate -> "navigate"
    is PLYPresentationAction.Purchase -> "purchase"
    PLYPresentationAction.Restore -> "restore"
    is PLYPresentationAction.OpenPresentation -> "openPresentation"
    is PLYPresentationAction.OpenPlacement -> "openPlacement"
    PLYPresentationAction.PromoCode -> "promoCode"
    is PLYPresentationAction.WebCheckout -> "webCheckout"
    is PLYPresentationAction.OpenFlowStep -> "openFlowStep"
    is PLYPresentationAction.TrackEvent -> "trackEvent"
}

/** Stable lowercase string of an interceptor result. */
internal fun PLYInterceptResult.telemetryResultName(): String = when (this) {
    // These strings are fixed telemetry values. The when is exhaustive, so a new result needs a
    // name here.
    PLYInterceptResult.SUCCESS -> "success"
    PLYInterceptResult.FAILED -> "failed"
    PLYInterceptResult.NOT_HANDLED -> "not_handled"
}
