package io.fenteno.common

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYInterceptResult
import io.fenteno.ext.PLYInterceptorInfo
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPurchaseResult
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYWebCheckoutProvider
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.PLYTVLinkActivity
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PresentationProperties
import io.fenteno.views.presentation.models.PLYTransition
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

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

/**
 * Runs the actions of presentation screens, one at a time: a registered interceptor sees the
 * action first (see `Fenteno.interceptAction`) and either handles it or lets it run through
 * [executeAction]. Screens, campaigns, markdown links and `Fenteno.closeAllScreens` all go
 * through [enqueue].
 */
internal object ActionsOrchestrator {

    /** Keeps a second tap (a double purchase) from starting before the first action ended. */
    private val queue = Mutex()

    /**
     * Runs [action] for the screen described by [properties]. Actions wait for the one before to
     * end, except closing ones, which must work even while a purchase is pending. When [fromApp]
     * is true (the app itself asked, e.g. `closeAllScreens()`), interceptors are skipped and the
     * action does not wait.
     */
    fun enqueue(
        action: PLYPresentationAction,
        properties: PresentationProperties?,
        fromApp: Boolean = false,
    ): Job = fentenoScope.launch {
        val isClosing = action is PLYPresentationAction.Close || action is PLYPresentationAction.CloseAll
        if (fromApp || isClosing) {
            run(action, properties, intercept = !fromApp)
        } else {
            queue.withLock { run(action, properties, intercept = true) }
        }
    }

    private suspend fun run(action: PLYPresentationAction, properties: PresentationProperties?, intercept: Boolean) {
        val actionType = action.telemetryActionType()
        val interceptor = if (intercept) PLYPresentationViewController.interceptorFor(action) else null
        if (interceptor != null) {
            val result = intercept(interceptor, action, properties)
            PLYLogger.d("[Actions] Interceptor for $actionType answered ${result.telemetryResultName()}")
            if (result != PLYInterceptResult.NOT_HANDLED) {
                // The app handled it: the screen only leaves its loading state.
                PLYPresentationViewController.resetToNormalState(properties)
                return
            }
        }
        val completion = try {
            executeAction(action, properties)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            PLYLogger.e("[Actions] $actionType failed", t)
            ActionCompletion.Failed(t.toPLYError())
        }
        PLYLogger.d("[Actions] $actionType ended: $completion")
        PLYPresentationViewController.resetToNormalState(properties)
    }

    /**
     * Hands [action] to [interceptor] and waits for its answer; a warning is logged if it has not
     * answered after the watchdog delay. An interceptor that throws counts as FAILED.
     */
    private suspend fun intercept(
        interceptor: suspend (PLYInterceptorInfo, PLYPresentationAction) -> PLYInterceptResult,
        action: PLYPresentationAction,
        properties: PresentationProperties?,
    ): PLYInterceptResult = coroutineScope {
        val info = PLYInterceptorInfo(
            presentation = properties?.presentation?.toPublic(),
            context = PLYPresentationViewController.currentActivity,
        )
        val watchdog = launch { runInterceptorWatchdog(action.telemetryActionType()) }
        try {
            interceptor(info, action)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            PLYLogger.e("[Actions] Interceptor for ${action.telemetryActionType()} threw", t)
            PLYInterceptResult.FAILED
        } finally {
            watchdog.cancel()
        }
    }

    /**
     * Buys [plan] (with [offer]) from the screen's activity and waits for the store's answer.
     * The screen's presentation is recorded as the one the purchase comes from, for receipts and
     * events. On success the outcome says PURCHASED and every SDK screen closes.
     */
    suspend fun purchase(plan: PLYPlan, offer: PLYPromoOffer?, properties: PresentationProperties?): ActionCompletion {
        val presentation = properties?.presentation?.toPublic()
        PLYSessionManager.lastPurchasedActionPresentation = presentation
        val activity = PLYPresentationViewController.currentActivity
            ?: return ActionCompletion.Failed(
                PLYError.Unknown(IllegalStateException("No activity to start the purchase from"))
            )
        val result = suspendCancellableCoroutine<Result<PLYPlan?>> { continuation ->
            Fenteno.purchase(
                activity = activity,
                plan = plan,
                offer = offer,
                contentId = presentation?.contentId,
                onSuccess = { if (continuation.isActive) continuation.resume(Result.success(it)) },
                onError = { if (continuation.isActive) continuation.resume(Result.failure(it)) },
            )
        }
        return completeStoreOperation(result, PLYPurchaseResult.PURCHASED)
    }

    /**
     * Restores the user's purchases and waits for the answer. On success the outcome says
     * RESTORED and every SDK screen closes.
     */
    suspend fun restore(properties: PresentationProperties?): ActionCompletion {
        PLYSessionManager.lastPurchasedActionPresentation = properties?.presentation?.toPublic()
        val result = suspendCancellableCoroutine<Result<PLYPlan?>> { continuation ->
            Fenteno.restoreAllProducts(
                onSuccess = { if (continuation.isActive) continuation.resume(Result.success(it)) },
                onError = { if (continuation.isActive) continuation.resume(Result.failure(it)) },
            )
        }
        return completeStoreOperation(result, PLYPurchaseResult.RESTORED)
    }

    /** Records a successful purchase or restore on the outcome and closes the screens. */
    private fun completeStoreOperation(result: Result<PLYPlan?>, success: PLYPurchaseResult): ActionCompletion =
        result.fold(
            onSuccess = { plan ->
                PLYPresentationViewController.updateOutcome(
                    PLYPresentationOutcome(purchaseResult = success, plan = plan, closeReason = PLYCloseReason.PURCHASE)
                )
                PLYPresentationViewController.selfClose(isClosingFlow = true, closeReason = PLYCloseReason.PURCHASE)
                ActionCompletion.Succeeded(plan)
            },
            onFailure = { error ->
                if (error == PLYError.PaymentCancelled) {
                    ActionCompletion.Cancelled
                } else {
                    PLYLogger.w("[Actions] Store operation failed: ${error.message}")
                    ActionCompletion.Failed(error.toPLYError())
                }
            },
        )

    /**
     * Starts a web checkout: a receipt is created with the backend (its id becomes the client
     * reference, else [clientReferenceId] is used), the page opens with the reference under
     * [queryParameterKey], and the receipt is polled until the checkout reports back.
     */
    suspend fun openWebCheckout(
        url: String,
        clientReferenceId: String?,
        queryParameterKey: String?,
        webCheckoutProvider: PLYWebCheckoutProvider,
    ): ActionCompletion {
        // Receipts and events of the checkout are attributed to the screen it was started from.
        PLYSessionManager.lastPurchasedActionPresentation = PLYPresentationViewController.current?.presentation?.toPublic()
        val manager = PLYManager.webCheckoutManager
        val reference = manager.getClientReferenceId(webCheckoutProvider, url) ?: clientReferenceId
        val checkoutUrl = if (reference != null && queryParameterKey != null) {
            Uri.parse(url).buildUpon().appendQueryParameter(queryParameterKey, reference).build().toString()
        } else {
            url
        }
        if (!openUrl(checkoutUrl)) {
            return ActionCompletion.Failed(PLYError.Unknown(IllegalStateException("No app can open $url")))
        }
        manager.startPolling()
        return ActionCompletion.Pending
    }

    /**
     * Login is the app's own: it is expected to intercept [PLYPresentationAction.Login]. Without
     * an interceptor nothing can log the user in, which is reported.
     */
    fun login() {
        PLYLogger.w("[Actions] The screen asked for a login but no interceptor handles PLYPresentationAction.Login")
    }

    /** Opens [url]: in the browser, or as a QR code titled [title] on a TV. */
    fun navigate(title: String?, url: String) {
        val context = contextForScreens() ?: return
        val intent = if (context.getDeviceType() == "tv") {
            PLYTVLinkActivity.newIntent(context, url, title)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        }
        start(context, intent)
    }

    /** Opens the presentation [presentationId] over the current screen. */
    suspend fun openPresentation(presentationId: String, transition: PLYTransition?, properties: PresentationProperties?) =
        openPresentationAction(presentationId, properties, transition)

    /** Opens the presentation of placement [placementId] over the current screen. */
    suspend fun openPlacement(placementId: String, transition: PLYTransition?, properties: PresentationProperties?) =
        openPlacementAction(placementId, properties, transition)

    /** Opens the store's promo code page. */
    fun openPromoCode() {
        val url = PLYStoreManager.getPromoCodeUrl()
        if (url == null) {
            PLYLogger.w("[Actions] The store has no promo code page")
            return
        }
        navigate(null, url)
    }

    /**
     * Opens the step of the current flow that [flowActionId] leads to. An unconditional step
     * already fetched comes from the registry; a conditional one is asked from the backend.
     */
    suspend fun openNextFlowStep(flowActionId: String, isConditionalFlowAction: Boolean, transition: PLYTransition?) {
        val current = PLYPresentationViewController.current?.presentation
        val flow = current?.flow
        if (current == null || flow == null) {
            PLYLogger.w("[Actions] No flow is on display to open the step of action $flowActionId")
            return
        }
        val request = PLYPresentationRequest(
            contentId = current.contentId,
            flow = flow,
            flowActionId = flowActionId,
            isConditionalFlowAction = isConditionalFlowAction,
            previousPresentation = current.toPublic(),
        )
        try {
            val next = PLYPresentationManager.getPresentation(request, PLYPresentationDisplayMode.DEFAULT)
            val context = contextForScreens() ?: return
            next.toPublic(request).display(context = context, transition = transition)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            PLYLogger.e("[Actions] Flow step of action $flowActionId could not be opened", t)
        }
    }

    /** The screen's activity, else the application context; null (and logged) without either. */
    private fun contextForScreens(): Context? =
        (PLYPresentationViewController.currentActivity ?: PLYManager.safeContext).also {
            if (it == null) PLYLogger.e("[Actions] No context to open a screen")
        }

    private fun openUrl(url: String): Boolean {
        val context = contextForScreens() ?: return false
        return start(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** Starts [intent] from [context], in a new task when it is not an activity. */
    private fun start(context: Context, intent: Intent): Boolean {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            PLYLogger.e("[Actions] No app can open ${intent.data ?: intent.component}", e)
            false
        }
    }
}
