package io.fenteno.billing.redemption

import android.app.Activity
import io.fenteno.R
import io.fenteno.billing.ReceiptPollListener
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.fentenoScope
import io.fenteno.common.isLive
import io.fenteno.common.plyString
import io.fenteno.ext.Fenteno
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.adoptAnonymousUserIdIfUnset
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYApiErrorResponse
import io.fenteno.models.PLYErrorEnvelope
import io.fenteno.models.PLYPurchaseContext
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceipt
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.models.PLYWebRedemptionResult
import io.fenteno.models.RedemptionProperties
import io.fenteno.models.RedemptionPurchaseContext
import io.fenteno.models.toSubscriptionData
import io.fenteno.network.PLYApiRepository
import io.fenteno.telemetry.OperationHandle
import io.fenteno.telemetry.TelemetryController
import io.fenteno.views.redemption.RedemptionAlertPresenter
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import retrofit2.Response

internal fun deliverRedemptionResultOnMain(result: PLYWebRedemptionResult) {
  // Captured before the hop so the guard below can compare identities; with no listener nothing is
  // launched.
  val listener = Fenteno.webRedemptionListener ?: return
  fentenoScope.launch {
    // Last-moment rebind guard: if the app swapped the global during the main-thread hop, drop the
    // (now stale) result rather than deliver an old outcome to a newly-bound listener.
    if (Fenteno.webRedemptionListener !== listener) {
      PLYLogger.internalLog("[Redemption] the listener changed before delivery; dropping the outcome.")
      return@launch
    }
    // Fault isolation: a client exception must not propagate up and crash the app.
    try {
      listener.onRedemptionCompleted(result)
    } catch (e: CancellationException) {
      // Rethrown so coroutine cancellation still propagates instead of being logged as a listener
      // fault.
      throw e
    } catch (throwable: Throwable) {
      PLYLogger.internalLog("[Redemption] the redemption listener threw.", throwable, LogLevel.ERROR)
    }
  }
}

/**
 * Drives a web redemption: gates concurrent requests (first wins), posts the token to
 * POST /redemptions (retrying CANNOT_REGISTER_USER), polls the resulting receipt, refreshes
 * entitlements and settles on a single outcome that is either shown as an alert or reported to
 * the app.
 *
 * A watchdog bounds every flow so the gate is always released (success, error, watchdog or [close]).
 */
internal class RedemptionManager(
    private val apiRepositoryProvider: () -> PLYApiRepository = { PLYManager.apiService },
    private val alertPresenter: RedemptionAlertPresenter = RedemptionAlertPresenter(),
    private val dialogController: RedemptionDialogController = DefaultRedemptionDialogController(),
    private val receiptPoller: RedemptionReceiptPoller = DefaultRedemptionReceiptPoller(),
    private val refreshEntitlements: suspend (CoroutineScope, PLYPurchaseResponse?) -> Unit =
        { scope, purchases -> PLYManager.refreshEntitlementsAfterPurchase(scope, purchases) },
    private val saveWebRedemptionContext: suspend (JsonElement?) -> PLYPurchaseContext? =
        { ctx -> PLYManager.saveWebRedemptionContextSuspending(ctx) },
    private val emitEvent: (RedemptionOutcome, String?) -> Unit =
        { outcome, token -> PLYEventManager.newEvent(outcome.toEvent(token)) },
    private val notifyListener: (PLYWebRedemptionResult) -> Unit =
        { result -> PLYManager.onRedemptionCompleted(result) },
    private val appHandlesAlert: () -> Boolean = { Fenteno.appHandlesRedemptionAlert },
    private val isConfigured: () -> Boolean = { PLYManager.isConfigured() },
    private val telemetry: () -> TelemetryController? = { PLYManager.telemetryController },
    private val networkDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val watchdogTimeoutMs: Long = WATCHDOG_TIMEOUT_MS,
) : PLYCoroutineScope {
    // Supervisor job scoping the redemption flow and its watchdog.
    override val job: CompletableJob = SupervisorJob()

    // Guards pending, pendingAlert, flowJob and watchdogJob.
    private val lock = Any()

    /** True while a redemption is in progress. A second [redeem] while this is set is ignored. */
    private val gateHeld = AtomicBoolean(false)

    /**
     * Set once the flow has settled (forced by the watchdog or reached a terminal state) so the
     * flow's other branch does not also run the settle (double dialog/alert/event).
     */
    private val settled = AtomicBoolean(false)

    /** Per-flow correlation id carried by every log of the flow. */
    @Volatile
    private var flowId: String? = null

    /** Token of the flow in progress, handed to the emitted event. */
    @Volatile
    private var flowToken: String? = null

    /**
     * The open phased operation for the in-flight redemption, or `null` when idle or when no
     * telemetry controller is available. Telemetry-only — never decides an outcome.
     */
    private val activeOperation = AtomicReference<ActiveOperation?>(null)

    /** A token received before the SDK finished configuring. */
    private var pending: PendingRedemption? = null

    /** Outlives [settle]: holds a shown/retained outcome alert until it is acknowledged or the SDK closes. */
    @Volatile
    private var pendingAlert: PendingAlert? = null

    @Volatile
    private var flowJob: Job? = null

    @Volatile
    private var watchdogJob: Job? = null

    /** Tracks the host for the retained alert ([onForegroundActivity]) and for dialog cleanup. */
    @Volatile
    private var foregroundActivityRef: WeakReference<Activity?>? = null

    // Copy-on-write lets releaseGate iterate while another thread adds a listener.
    private val onSettledListeners = CopyOnWriteArrayList<() -> Unit>()

    /** True while a redemption is in progress. */
    fun isInProgress(): Boolean = gateHeld.get()

    /** Registers a callback run each time the gate is released. */
    fun addOnSettledListener(listener: () -> Unit) {
        onSettledListeners.add(listener)
    }

    private fun tag(message: String): String {
        val id = flowId
        return if (id != null) "[Redemption $id] $message" else "[Redemption] $message"
    }

    fun redeem(
        token: String,
        auid: String?,
        activity: Activity?,
        trigger: RedemptionTrigger = RedemptionTrigger.Deeplink,
    ) {
        // Adopt the anonymous user id carried by the link before the gate or the registration call.
        adoptAnonymousUserIdIfUnset(auid)
        // First wins: a second token arriving mid-flow is ignored, not queued.
        if (!gateHeld.compareAndSet(false, true)) {
            PLYLogger.internalLog(
                tag("another redemption is already in progress; ignoring this request (first-wins)."),
                level = LogLevel.WARN,
            )
            return
        }
        // Reset for each new flow, and only after winning the gate. Left over from the previous
        // flow or from close() it is true, and every settle of this flow would otherwise be a
        // no-op.
        settled.set(false)
        // The first 8 characters of a random UUID are used as a short correlation id for this
        // flow's log lines.
        flowId = UUID.randomUUID().toString().take(8)
        flowToken = token
        PLYLogger.internalLog(tag("intake accepted; gate ON."), level = LogLevel.INFO)

        // Open the phased operation for the whole intake-to-terminal-outcome flow. Skipped when no
        // telemetry controller is available, in which case the redemption is unchanged.
        telemetry()?.let { controller ->
            controller.operationStart(REDEMPTION_OPERATION)?.let { handle ->
                activeOperation.set(ActiveOperation(controller, handle, trigger))
            }
        }

        // Cold start: the deeplink carried the token before the SDK finished configuring. Keep the
        // gate ON (so a second token is still ignored) and resume in [flushPendingRedemption].
        if (!isConfigured()) {
            // The gate stays held while the token waits here, so further tokens are still
            // rejected.
            synchronized(lock) {
                pending = PendingRedemption(token, WeakReference(activity))
            }
            PLYLogger.internalLog(
                tag("SDK not configured yet; redemption stashed as pending until configuration completes.")
            )
            return
        }

        startFlow(token, activity)
    }

    /** Starts the redemption stashed before configuration completed, if any. */
    fun flushPendingRedemption() {
        val redemption =
            synchronized(lock) {
                // Take-and-clear under the lock, so flush, abandon and close can never act on the
                // same stashed token twice.
                pending.also { pending = null }
            } ?: return
        PLYLogger.internalLog(tag("configuration complete; flushing pending redemption."))
        // The stashed activity may have been collected, leaving null. The dialog and alert then
        // fall back to the tracked foreground activity.
        startFlow(redemption.token, redemption.activityRef.get())
    }

    /**
     * Settles a redemption stashed before configuration as a generic error when configuration
     * fails, so the gate is released.
     */
    fun abandonPendingRedemption() {
        val redemption =
            synchronized(lock) {
                pending.also { pending = null }
            } ?: return
        PLYLogger.internalLog(
            tag("configuration failed; abandoning the pending redemption."),
            level = LogLevel.WARN,
        )
        // The watchdog is armed only in startFlow. A stashed redemption is therefore ended only by
        // flush, this abandon or close().
        settle(RedemptionOutcome.GenericError(), redemption.activityRef.get())
    }

    /**
     * Keep a foreground activity so the outcome alert can be shown on the caller's UI, and surface a
     * retained alert that was never acknowledged.
     */
    internal fun onForegroundActivity(activity: Activity?) {
        // The activity is tracked only while a flow runs or an alert waits, so an idle manager
        // keeps no new reference.
        if (activity != null && (gateHeld.get() || pendingAlert != null)) {
            foregroundActivityRef = WeakReference(activity)
        }
        pendingAlert?.let { alert ->
            if (!isLive(alert.host?.get())) {
                val live = resolveTargetActivity(activity)
                if (alertPresenter.present(alertFor(alert), live)) {
                    PLYLogger.internalLog(
                        tag("unacknowledged outcome surfaced on a foreground activity: ${alert.outcome.logLabel}.")
                    )
                    // The host moves only on a successful presentation. Otherwise the alert stays
                    // retained for the next call.
                    alert.host = WeakReference(live)
                }
            }
        }
        // Drops a loading dialog left on a foreground activity once no flow is in progress.
        if (!isInProgress()) {
            dialogController.dismiss(activity)
        }
    }

    /** The tracked foreground activity when it is still live, otherwise [fallback]. */
    private fun resolveTargetActivity(fallback: Activity?): Activity? {
        val current = foregroundActivityRef?.get()
        // The intake activity may have finished during the flow, so a live tracked foreground
        // activity is preferred.
        return if (isLive(current)) current else fallback
    }

    /**
     * Tears down the flow on SDK close: cancels its jobs, drops the pending state, abandons the
     * telemetry operation and releases the gate. No event is fired.
     */
    fun close() {
        synchronized(lock) {
            // Marking the flow settled first makes the flow's finally block and a watchdog that is
            // already running skip settle. This is why close() emits no event, alert or listener
            // call.
            settled.set(true)
            watchdogJob?.cancel()
            watchdogJob = null
            flowJob?.cancel()
            flowJob = null
            pending = null
            pendingAlert = null
        }
        // The gate is released directly rather than through releaseGate, so settle listeners are
        // not run on close.
        gateHeld.set(false)
        abandonOperation()
        PLYLogger.internalLog(tag("SDK closing; redemption flow torn down and gate released."))
        // Cleared after the log line above, so that line still carries the flow id.
        flowId = null
        flowToken = null
    }

    private fun startFlow(
        token: String,
        intakeActivity: Activity?,
    ) {
        val activityRef = WeakReference(intakeActivity)
        PLYLogger.internalLog(tag("flow started; watchdog armed (${watchdogTimeoutMs}ms)."))
        // The job is stored so that the watchdog, releaseGate and close() can reach it.
        flowJob = launch { runFlow(this, token, activityRef) }
        // Watchdog: forces a generic error when the flow has not settled in time, so the gate can
        // never get stuck.
        watchdogJob =
            launch {
                delay(watchdogTimeoutMs)
                // This does nothing if the flow already settled or close() released the gate.
                if (gateHeld.get() && !settled.get()) {
                    PLYLogger.internalLog(
                        tag("flow exceeded the ${watchdogTimeoutMs}ms watchdog; cancelling and forcing a generic error."),
                        level = LogLevel.ERROR,
                    )
                    // The flow is cancelled before settle so it stops making network calls or
                    // showing UI. Whichever settle runs first wins the settled flag.
                    flowJob?.cancel()
                    settle(RedemptionOutcome.GenericError(), activityRef.get())
                }
            }
    }

    private suspend fun runFlow(
        scope: CoroutineScope,
        token: String,
        activityRef: WeakReference<Activity?>,
    ) {
        try {
            showProgressDialog(activityRef.get())
            // Network phase: register the redemption (bounded retry only for CANNOT_REGISTER_USER).
            // The dialog is up across all attempts; the gate stays ON.
            PLYLogger.internalLog(tag("sending POST /redemptions (attempt 1/$MAX_REGISTER_ATTEMPTS)."))
            val redeemResponse = redeemCatching(token)
            // A transport failure is never retried; only a CANNOT_REGISTER_USER reply is.
            if (redeemResponse == null) {
                settle(RedemptionOutcome.NetworkError, activityRef.get())
                return
            }
            // 1 counts the POST just made.
            handleResponse(scope, redeemResponse, token, activityRef, attemptedRegistration = 1)
        } finally {
            // Safety net: settle is idempotent, so this only resolves a flow that ended without an outcome.
            settle(RedemptionOutcome.GenericError(), activityRef.get())
        }
    }

    private suspend fun handleResponse(
        scope: CoroutineScope,
        response: Response<PLYReceiptResponse>,
        token: String,
        activityRef: WeakReference<Activity?>,
        attemptedRegistration: Int,
    ) {
        if (response.isSuccessful) {
            PLYLogger.internalLog(tag("received HTTP ${response.code()} (success); confirming redemption."))
            onRedemptionConfirmed(scope, response.body(), activityRef)
            return
        }

        // The error body can be read only once, so it is parsed here and the envelope is reused
        // below.
        val envelope = PLYApiErrorResponse.parseErrorEnvelope(response.errorBody()?.string())
        PLYLogger.internalLog(tag("received HTTP ${response.code()} (error.code=${envelope.code ?: "none"})."))
        when (envelope.code) {
            // Retriable with exponential backoff.
            RedemptionOutcome.CANNOT_REGISTER_USER -> retryOrFail(scope, token, activityRef, attemptedRegistration, envelope)

            RedemptionOutcome.INVALID_REDEMPTION_TOKEN -> {
                PLYLogger.internalLog(tag("token invalid; showing 'no subscription retrieved' outcome."))
                settle(RedemptionOutcome.Invalid(envelope), activityRef.get())
            }

            RedemptionOutcome.EXPIRED_REDEMPTION_TOKEN -> {
                PLYLogger.internalLog(
                    tag("token expired; showing 'new link sent' outcome (hintPresent=${envelope.emailHint != null}).")
                )
                settle(RedemptionOutcome.Expired(envelope), activityRef.get())
            }

            else -> {
                PLYLogger.internalLog(
                    tag("redemption failed (code=${envelope.code ?: "unknown"}, status=${response.code()}); showing generic error."),
                    level = LogLevel.ERROR,
                )
                settle(RedemptionOutcome.GenericError(envelope), activityRef.get())
            }
        }
    }

    private suspend fun onRedemptionConfirmed(
        scope: CoroutineScope,
        body: PLYReceiptResponse?,
        activityRef: WeakReference<Activity?>,
    ) {
        // A success reply without a receipt id cannot be polled, so it ends as a generic error.
        val receiptId = body?.receipt?.id
        if (receiptId == null) {
            PLYLogger.internalLog(
                tag("redemption succeeded without a receipt id; showing generic error."),
                level = LogLevel.ERROR,
            )
            settle(RedemptionOutcome.GenericError(), activityRef.get())
            return
        }

        // Persist the purchase_context before validation; a failure here is not fatal for the flow.
        val purchaseContext =
            try {
                // A failed save leaves the context null, and polling continues.
                saveWebRedemptionContext(body?.purchaseContext)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (cause: Throwable) {
                PLYLogger.internalLog(
                    tag("could not save the web redemption context; continuing with the receipt."),
                    cause,
                    level = LogLevel.ERROR,
                )
                null
            }

        PLYLogger.internalLog(tag("starting receipt poll (receiptId=$receiptId)."))
        receiptPoller.poll(
            receiptId = receiptId,
            scope = scope,
            listener =
                redemptionPollListener(
                    activityRef = activityRef,
                    redeemedPurchases = body?.purchases,
                    purchaseContext = RedemptionPurchaseContext.from(purchaseContext),
                    replay = body?.purchaseContext.isReplay(),
                ),
        )
    }

    private fun redemptionPollListener(
        activityRef: WeakReference<Activity?>,
        redeemedPurchases: PLYPurchaseResponse?,
        purchaseContext: RedemptionPurchaseContext?,
        replay: Boolean,
    ) = object : ReceiptPollListener {
        override suspend fun onCompleted(
            scope: CoroutineScope,
            receipt: PLYReceipt,
            purchases: PLYPurchaseResponse?,
        ) {
            PLYLogger.internalLog(
                tag("receipt completed; refreshing entitlements (purchases ${if (purchases != null) "present" else "absent, will refetch"}).")
            )
            // This is awaited before settle, so entitlements are refreshed by the time the event,
            // the listener and the alert fire.
            refreshEntitlements(scope, purchases)
            PLYLogger.d(tag("entitlements refreshed."))

            // Prefer the redeem response's purchases, falling back to the validation response's.
            val resolvedPurchases = redeemedPurchases ?: purchases
            val properties =
                RedemptionProperties.from(
                    receipt = receipt,
                    redeemedPurchases = resolvedPurchases,
                    purchaseContext = purchaseContext,
                )
            // Only the first subscription is reported. It is null when neither response carried
            // purchases.
            val subscription = resolvedPurchases?.toSubscriptionData()?.firstOrNull()
            settle(RedemptionOutcome.Success(properties, subscription, replay = replay), activityRef.get())
        }

        override suspend fun onTransmitting(receipt: PLYReceipt) {
            // Keep polling; the terminal state follows.
            PLYLogger.internalLog(tag("receipt transmitting; continuing to poll."))
        }

        override suspend fun onFailed(receipt: PLYReceipt) {
            PLYLogger.internalLog(
                tag("receipt validation failed; showing generic error."),
                level = LogLevel.ERROR,
            )
            settle(RedemptionOutcome.GenericError(purchaseContext = purchaseContext), activityRef.get())
        }

        // Pending is terminal here: the flow settles as an error instead of continuing to poll.
        override suspend fun onPending(receipt: PLYReceipt) {
            PLYLogger.internalLog(
                tag("receipt still pending; treating as an error."),
                level = LogLevel.ERROR,
            )
            settle(RedemptionOutcome.GenericError(purchaseContext = purchaseContext), activityRef.get())
        }

        override suspend fun onAbsent(receipt: PLYReceipt) {
            PLYLogger.internalLog(tag("receipt absent; showing generic error."), level = LogLevel.ERROR)
            settle(RedemptionOutcome.GenericError(purchaseContext = purchaseContext), activityRef.get())
        }

        override suspend fun onTimeout() {
            PLYLogger.internalLog(
                tag("receipt validation timed out; showing generic error."),
                level = LogLevel.ERROR,
            )
            settle(RedemptionOutcome.GenericError(purchaseContext = purchaseContext), activityRef.get())
        }
    }

    /**
     * Registration retry: at most [MAX_REGISTER_ATTEMPTS] total registration attempts with
     * exponential backoff ([REGISTER_RETRY_BASE_DELAY_MS] doubling). The dialog stays up across
     * retries; the gate stays ON. Exhausted attempts settle the flow as a generic error tagged
     * [RETRY_EXHAUSTED_TERMINAL].
     */
    private suspend fun retryOrFail(
        scope: CoroutineScope,
        token: String,
        activityRef: WeakReference<Activity?>,
        attemptedRegistration: Int,
        envelope: PLYErrorEnvelope,
    ) {
        // attemptedRegistration counts the POSTs already made, including the one whose
        // CANNOT_REGISTER_USER reply is being handled.
        if (attemptedRegistration >= MAX_REGISTER_ATTEMPTS) {
            PLYLogger.internalLog(
                tag("user registration still failing after $attemptedRegistration attempts; showing generic error."),
                level = LogLevel.ERROR,
            )
            settle(RedemptionOutcome.GenericError(envelope), activityRef.get(), RETRY_EXHAUSTED_TERMINAL)
            return
        }
        // Backoff before registration attempt n+1 doubles: attempt1 = base, attempt2 = 2×base.
        val delayMs = REGISTER_RETRY_BASE_DELAY_MS shl (attemptedRegistration - 1)
        val nextAttempt = attemptedRegistration + 1
        PLYLogger.internalLog(
            tag("CANNOT_REGISTER_USER; retrying (attempt $nextAttempt/$MAX_REGISTER_ATTEMPTS) after ${delayMs}ms backoff.")
        )
        delay(delayMs)
        val retryResponse = redeemCatching(token)
        if (retryResponse == null) {
            settle(RedemptionOutcome.NetworkError, activityRef.get())
            return
        }
        handleResponse(scope, retryResponse, token, activityRef, attemptedRegistration = nextAttempt)
    }

    /**
     * POST /redemptions on the network dispatcher. Returns null on transport failures, which the
     * callers map to [RedemptionOutcome.NetworkError].
     */
    private suspend fun redeemCatching(token: String): Response<PLYReceiptResponse>? =
        try {
            // The repository is fetched from the provider on every attempt, not captured once.
            withContext(networkDispatcher) { apiRepositoryProvider().redeem(token) }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (cause: Throwable) {
            PLYLogger.internalLog(
                tag("POST /redemptions could not reach the server; mapping to a retriable network error."),
                level = LogLevel.WARN,
            )
            null
        }

    /**
     * Reads the `replay` flag straight from the raw `purchase_context` element; false when
     * absent, null or not a boolean.
     */
    private fun JsonElement?.isReplay(): Boolean =
        ((this as? JsonObject)?.get("replay") as? JsonPrimitive)?.booleanOrNull == true

    private fun showProgressDialog(activity: Activity?) {
        val context = PLYManager.safeContext
        val title = context?.plyString(R.string.ply_redemption_loading_title).orEmpty()
        val message = context?.plyString(R.string.ply_redemption_loading_body).orEmpty()
        dialogController.show(activity = activity, title = title, message = message)
    }

    /**
     * Terminal state: close the telemetry operation, emit the redemption event, dismiss the loading
     * dialog, then either notify the listener right away (app handles the alert) or show the
     * outcome alert — retaining it for the next foreground activity when it cannot be shown — and
     * release the gate. Idempotent — only the first settle wins.
     *
     * @param terminal the telemetry operation's terminal attribute; defaults to the outcome's own
     *   [RedemptionOutcome.telemetryTerminal].
     */
    private fun settle(
        outcome: RedemptionOutcome,
        intakeActivity: Activity?,
        terminal: String = outcome.telemetryTerminal,
    ) {
        // Only the first settle of a flow wins (flow, watchdog or safety net).
        if (!settled.compareAndSet(false, true)) return
        // Close the phased operation with the same terminal the outcome carries.
        endOperation(terminal, success = outcome is RedemptionOutcome.Success)
        // A throwing event handler must not abort the flow before the gate is released.
        try {
            // The token is read before releaseGate clears it.
            emitEvent(outcome, flowToken)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (cause: Throwable) {
            PLYLogger.internalLog(
                tag("could not emit the event for ${outcome.logLabel}."),
                cause,
                level = LogLevel.ERROR,
            )
        }

        val targetActivity = resolveTargetActivity(intakeActivity)
        // The dialog is dismissed before any alert is presented.
        dialogController.dismiss(targetActivity)

        // With an app-handled alert, nothing is stored in pendingAlert, so no alert is retained or
        // resurfaced for this outcome.
        if (appHandlesAlert()) {
            notifyOutcome(outcome)
            logSettled(outcome, "skipped (handled by the app)")
            releaseGate()
            return
        }

        val alert = PendingAlert(outcome)
        // The gate is released only after the new alert is stored. A later flow's settle therefore
        // always finds this alert and reports it as superseded if it was never acknowledged.
        synchronized(lock) {
            // A previous alert that was never acknowledged is reported without one.
            pendingAlert?.let { superseded ->
                PLYLogger.internalLog(
                    tag("outcome ${superseded.outcome.logLabel} superseded before its alert was acknowledged; reporting it without one."),
                )
                notifyOutcome(superseded.outcome)
            }
            pendingAlert = alert
        }
        val shown = alertPresenter.present(alertFor(alert), targetActivity)
        if (shown) {
            // The host stays null when presentation failed. onForegroundActivity then treats the
            // alert as unshown and tries again.
            alert.host = WeakReference(targetActivity)
        }
        logSettled(outcome, if (shown) "shown" else "retained for the next foreground activity")
        releaseGate()
    }

    private fun logSettled(
        outcome: RedemptionOutcome,
        alertState: String,
    ) {
        val message = tag("settled: ${outcome.logLabel}; outcome alert $alertState.")
        if (outcome is RedemptionOutcome.Success) {
            PLYLogger.i(message)
        } else {
            PLYLogger.e(message)
        }
    }

    private fun alertFor(alert: PendingAlert): PLYAlertMessage = alert.outcome.toAlert { acknowledge(alert) }

    /**
     * Called when an outcome alert is acknowledged. Only the alert that is still pending notifies
     * the listener; a stale one is dropped.
     */
    private fun acknowledge(alert: PendingAlert) {
        // Matching is by identity. A superseded alert was already reported by settle, so
        // acknowledging it later must not notify the listener a second time.
        val stillCurrent =
            synchronized(lock) {
                (pendingAlert === alert).also { if (it) pendingAlert = null }
            }
        if (!stillCurrent) {
            PLYLogger.internalLog(
                tag("a stale outcome alert was acknowledged; dropping ${alert.outcome.logLabel}."),
            )
            return
        }
        notifyOutcome(alert.outcome)
    }

    /** Fail-safe listener notification: a throwing host callback is logged, never propagated. */
    private fun notifyOutcome(outcome: RedemptionOutcome) {
        try {
            notifyListener(outcome.toResult())
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (cause: Throwable) {
            PLYLogger.internalLog(
                tag("could not notify the redemption listener for ${outcome.logLabel}."),
                cause,
                level = LogLevel.ERROR,
            )
        }
    }

    // When reached from the watchdog, this cancels the watchdog coroutine itself. Nothing below
    // suspends, so the remaining steps still run. pendingAlert is not cleared here, so a retained
    // alert outlives the flow.
    private fun releaseGate() {
        synchronized(lock) {
            watchdogJob?.cancel()
            watchdogJob = null
            flowJob = null
            pending = null
        }
        // The gate is released after the job and pending fields are cleared and before the
        // listeners run. Listeners therefore see isInProgress as false.
        gateHeld.set(false)
        PLYLogger.internalLog(tag("gate OFF; draining ${onSettledListeners.size} settle listener(s)."))
        onSettledListeners.forEach { listener ->
            try {
                // A throwing listener is logged and skipped, so the listeners after it still run.
                listener.invoke()
            } catch (cause: Throwable) {
                PLYLogger.internalLog(tag("settle listener failed."), cause, level = LogLevel.ERROR)
            }
        }
        // Cleared last, so every log line above still carries the flow id and token.
        flowId = null
        flowToken = null
    }

    private fun endOperation(
        terminal: String,
        success: Boolean,
    ) {
        // Swapping the operation for null ends it at most once. A later close() abandon, or a
        // second end, finds nothing.
        val operation = activeOperation.getAndSet(null) ?: return
        operation.controller.operationEnd(
            handle = operation.handle,
            success = success,
            errorDescription = if (success) null else "redemption $terminal",
            attributes =
                listOf(
                    TERMINAL_ATTRIBUTE to terminal,
                    TRIGGER_ATTRIBUTE to operation.trigger.wireValue,
                ),
        )
    }

    /** Abandon the open redemption operation without emitting (`close()` path). */
    private fun abandonOperation() {
        activeOperation.getAndSet(null)?.let { it.controller.operationAbandon(it.handle) }
    }

    /** The telemetry operation opened for the in-flight redemption. */
    private class ActiveOperation(
        val controller: TelemetryController,
        val handle: OperationHandle,
        val trigger: RedemptionTrigger,
    )

    /** An outcome alert awaiting acknowledgement; see [onForegroundActivity]. */
    private class PendingAlert(
        val outcome: RedemptionOutcome,
    ) {
        /** Activity currently hosting the shown alert. */
        @Volatile
        var host: WeakReference<Activity?>? = null
    }

    /** A token that arrived before configuration finished. */
    private class PendingRedemption(
        val token: String,
        val activityRef: WeakReference<Activity?>,
    )

    companion object {
        /**
         * Total registration POSTs, including the first.
         */
        private const val MAX_REGISTER_ATTEMPTS = 3
        private const val REGISTER_RETRY_BASE_DELAY_MS = 500L
        /**
         * The upper bound, in milliseconds, on a started flow before it is forced to a generic
         * error.
         */
        private const val WATCHDOG_TIMEOUT_MS = 90_000L

        /** Name of the telemetry operation covering one redemption. */
        private const val REDEMPTION_OPERATION = "fenteno.redemption"

        /** Telemetry attribute carrying the settle terminal. */
        private const val TERMINAL_ATTRIBUTE = "fenteno.redemption.terminal"

        /** Telemetry attribute carrying the redemption trigger. */
        private const val TRIGGER_ATTRIBUTE = "fenteno.redemption.trigger"

        /** Terminal for a registration that still failed after the bounded retries. */
        private const val RETRY_EXHAUSTED_TERMINAL = "retry_exhausted"
    }
}
