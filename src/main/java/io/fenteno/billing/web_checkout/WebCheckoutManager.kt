/*
 * Registers a web checkout receipt with the server and then polls its validation status, turning
 * each outcome into a store state and analytics events. getClientReferenceId sends the receipt and
 * returns its id; for supported providers it also prepares a lazy polling job that runs only after
 * startPolling is called. While polling, the engine's reset hook calls awaitForegroundIfNeeded.
 * That method parks the coroutine in the shared pollingContinuation and registers this object as a
 * process lifecycle observer, and onStart later resumes the parked coroutine. cancelProcess stops
 * the job, cancels any parked continuation and removes the observer on the main thread.
 */
package io.fenteno.billing.web_checkout

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.fenteno.billing.ReceiptAttributes
import io.fenteno.billing.ReceiptPollEngine
import io.fenteno.billing.ReceiptPollListener
import io.fenteno.billing.refreshEntitlementsFromReceipt
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYReceiptStatus
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYApiErrorResponse
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceipt
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.models.PLYWebCheckoutProvider
import io.fenteno.models.PLYWebCheckoutReceiptBody
import io.fenteno.network.PLYApiRepository
import io.fenteno.storage.userData.PLYUserDataStorage
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import retrofit2.Response

/**
 * The job field makes this object its own PLYCoroutineScope, so the launch calls here run under
 * it. It is a lifecycle observer only while waiting for the app to return to the foreground.
 */
class WebCheckoutManager internal constructor(
    internal val apiService: PLYApiRepository
): PLYCoroutineScope, DefaultLifecycleObserver {

    /**
     * A SupervisorJob, so a failing polling coroutine does not cancel the scope itself or later
     * launches.
     */
    override val job: CompletableJob = SupervisorJob()

    /**
     * Holds at most one polling job: prepareReceiptPolling replaces it and cancelProcess clears
     * it.
     */
    private var pollingJob: Job? = null
    /**
     * Observer registration on ProcessLifecycleOwner must happen on the main thread, so both add
     * and remove are posted through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Holds the coroutine suspended in awaitForegroundIfNeeded. Both readers use getAndSet(null),
     * so a continuation is resumed or cancelled at most once.
     */
    private var pollingContinuation: AtomicReference<CancellableContinuation<Unit>?> = AtomicReference(null)

    /**
     * Returns the server receipt id. It returns null for a blank url or for a failed request from
     * an unsupported provider. It throws the network error for a failed request from a supported
     * provider, and an IllegalStateException for an already completed receipt.
     */
    suspend fun getClientReferenceId(
        provider : PLYWebCheckoutProvider,
        url: String?
    ): String? {

        // A blank url fails the purchase before any network call is made.
        if (url.isNullOrBlank()) {
            PLYStoreManager.updateState(State.PurchaseFailed.apply {
                error = PLYError.Unknown().apply {
                    message = "Web URL is null or blank"
                }
            })

            return null
        }


        val response = sendReceipt(provider)
        // A successful response with no body also gives a null result, so nothing is polled.
        val result = if (response.isSuccessful) {
            response.body()?.receipt
        } else {
            PLYLogger.d("Network Error $response")
            // The raw error body is parsed into a formatted message for PLYError.Network; it stays
            // null if the body cannot be read.
            val errorMessage = getErrorMessage(response)
            val error = PLYError.Network(response.code(), PLYApiErrorResponse.parseError(errorMessage)?.format())
            PLYLogger.w("Send receipt error $error")
            // For unsupported providers the error is only logged, and the method goes on with a
            // null result.
            if (provider.isSupported()) {
                webCheckoutFailed(provider, url)
                throw error
            } else null
        }

        // A receipt already completed on the server marks the purchase complete and is not polled again.
        if (result?.validationStatus == PLYReceiptStatus.COMPLETED) {
            PLYStoreManager.updateState(State.PurchaseComplete())
            throw IllegalStateException("Web checkout receipt ${result.id} is already completed with (status=${result.validationStatus})")
        }

        val receiptId = result?.id

        // The job is only prepared here; the caller must call startPolling for validation to
        // begin.
        if (result != null && provider.isSupported() ) {
            prepareReceiptPolling(result, provider, url)
        }

        return receiptId
    }

    /**
     * Starting a lazy job runs its body; this does nothing if there is no job or if the job is
     * already running or cancelled.
     */
    fun startPolling() {
        pollingJob?.start()
    }

    private fun prepareReceiptPolling(
        receipt: PLYReceipt,
        webCheckoutProvider: PLYWebCheckoutProvider,
        url: String?
    ) {
        // Cancels an earlier job so that only the latest receipt is polled.
        pollingJob?.cancel()
        // LAZY start keeps the ReceiptCreated event and polling from running until startPolling.
        pollingJob = launch(context = Dispatchers.IO, start = CoroutineStart.LAZY) {
            PLYEventManager.newEvent(
                PLYEvent.ReceiptCreated(
                featureAccessPresentation = PLYSessionManager.lastPurchasedActionPresentation
            )
            )
            // Both values are configured in seconds; the engine takes milliseconds.
            val delay = TimeUnit.SECONDS.toMillis(PLYManager.configuration.webCheckoutReceiptStatusPollingFrequency.toLong()).toInt()
            // For example, a configured timeout of 600 seconds becomes 600000 milliseconds. Unlike
            // the delay, it stays a Long.
            val timeout = TimeUnit.SECONDS.toMillis(PLYManager.configuration.webCheckoutReceiptValidationTimeout)
            val listener = webCheckoutPollListener(webCheckoutProvider, url)
            // The engine reads the receipt through source and reports its status to the listener.
            // Its reset hook suspends while the app is not visible. poll runs inside the job's own
            // coroutine, so cancelling pollingJob stops it.
            ReceiptPollEngine(
                delayMillis = delay,
                timeoutMillis = timeout,
                source = { PLYStoreManager.getWebCheckoutReceipt(webCheckoutProvider, receipt) },
                listener = listener,
                reset = { awaitForegroundIfNeeded() }
            ).poll(this)
        }
    }

    /**
     * onCompleted, onFailed, onPending and onAbsent each end with cancelProcess, which stops
     * polling and drops the lifecycle observer.
     */
    private fun webCheckoutPollListener(
        webCheckoutProvider: PLYWebCheckoutProvider,
        url: String?
    ) = object : ReceiptPollListener {
        // The steps run in order: clear posted purchase data, hand a null result to any waiting
        // flow handler, refresh entitlements, then emit events and state. A throw at any step is
        // reported through webCheckoutFailed instead.
        override suspend fun onCompleted(scope: CoroutineScope, receipt: PLYReceipt, purchases: PLYPurchaseResponse?) {
            try {
                Fenteno.mutableDataPurchase.postValue(null)
                PLYStoreManager.takeFlowResultHandler()?.invoke(null)
                scope.refreshEntitlementsFromReceipt(purchases)
                PLYEventManager.newEvent(
                    PLYEvent.ReceiptValidated(
                    featureAccessPresentation = PLYSessionManager.lastPurchasedActionPresentation
                )
                )

                // A converted screen is recorded only when the last presentation has an
                // internalId.
                PLYSessionManager.lastPurchasedActionPresentation?.let {
                    if (it.internalId != null) {
                        PLYUserDataStorage.updateConvertedScreenEntity(
                            internalId = it.internalId,
                            internalPlacementId = it.internalPlacementId,
                            date = DateUtils.getCurrentDate()
                        )
                    }
                }

                PLYStoreManager.updateState(State.PurchaseComplete())
                // Clearing these stops the next sendReceipt from reusing this purchase's content
                // id or presentation fields.
                PLYEvent.contentId = null
                PLYSessionManager.clearLastPurchasedActionPresentation()
                cancelProcess()
            } catch (e: Throwable) {
                webCheckoutFailed(webCheckoutProvider, url)
                cancelProcess()
            }
        }

        override suspend fun onFailed(receipt: PLYReceipt) {
            // The receipt's own error message replaces the default message only when it is
            // non-null.
            val error = PLYError.ValidationFailed().apply {
                message = receipt.errorMessage ?: message
            }
            PLYEventManager.newEvent(
                PLYEvent.ReceiptFailed(
                error = error,
                featureAccessPresentation = PLYSessionManager.lastPurchasedActionPresentation
            )
            )
            PLYSessionManager.clearLastPurchasedActionPresentation()
            PLYLogger.w("Receipt verification failed ${error.message}")
            webCheckoutFailed(webCheckoutProvider, url)
            cancelProcess()
        }

        // Only the state changes here; the engine keeps polling.
        override suspend fun onTransmitting(receipt: PLYReceipt) {
            PLYStoreManager.updateState(State.WebCheckoutTransmitting)
        }

        override suspend fun onPending(receipt: PLYReceipt) {
            // A pending receipt ends the web checkout as failed.
            webCheckoutFailed(webCheckoutProvider, url)
            cancelProcess()
        }

        override suspend fun onAbsent(receipt: PLYReceipt) {
            PLYSessionManager.clearLastPurchasedActionPresentation()
            PLYLogger.w("No receipt found")
            webCheckoutFailed(webCheckoutProvider, url)
            cancelProcess()
        }

        override suspend fun onTimeout() {
            PLYLogger.w("Receipt validation timeout")
            PLYEventManager.newEvent(
                PLYEvent.ReceiptFailed(
                error = PLYError.ReceiptValidationTimeOut,
                featureAccessPresentation = PLYSessionManager.lastPurchasedActionPresentation
            )
            )
            PLYStoreManager.updateState(State.PurchaseFailed.apply {
                error = PLYError.ReceiptValidationTimeOut
            })
            PLYEventManager.newEvent(
                PLYEvent.WebCheckoutTimedOut(
                providerName = webCheckoutProvider.name,
                successUrl = url,
                message = "Receipt validation timeout"
            )
            )
        }
    }

    /**
     * Each body field comes from the last purchased presentation and is null when there is none.
     * The content id falls back to PLYEvent.contentId.
     */
    private suspend fun sendReceipt(provider: PLYWebCheckoutProvider): Response<PLYReceiptResponse> {
        val ft = PLYSessionManager.lastPurchasedActionPresentation
        return PLYManager.network {
                // The attributes are snapshotted inside the network block, at the moment the
                // request is built.
                val attrs = ReceiptAttributes.snapshot()
                val body = PLYWebCheckoutReceiptBody(
                    ft?.internalAbTestId,
                    ft?.internalAbTestVariantId,
                    ft?.internalId,
                    ft?.internalPlacementId,
                    ft?.internalCampaignId,
                    ft?.flow?.id,
                    ft?.flow?.stepId,
                    ft?.contentId ?: PLYEvent.contentId,
                    ft?.internalAudienceId,
                    attrs.builtIn,
                    attrs.custom,
                    ft?.triggeringEvent?.type,
                    ft?.triggeringEvent?.name
                )
                apiService.verifyWebCheckout(provider.value, body)
            }
    }

    /**
     * Called from the listener, from the timeout path and publicly. A repeated call finds no job
     * or continuation left to cancel.
     */
    fun cancelProcess() {
        pollingJob?.cancel()
        pollingJob = null
        // Cancelling the parked continuation ends the wait in awaitForegroundIfNeeded with a
        // cancellation.
        pollingContinuation.getAndSet(null)?.cancel()

        mainHandler.post {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        }
    }

    /**
     * Reading the error body string is blocking I/O, so it runs on Dispatchers.Default; an
     * IOException returns null.
     */
    private suspend fun getErrorMessage(response: Response<PLYReceiptResponse>): String? {
        return try {
            withContext(Dispatchers.Default) {
                val errorMessage = response.errorBody()?.string()
                PLYLogger.d("Network Error $errorMessage")
                errorMessage
            }

        } catch (e: IOException) {
            PLYLogger.d("Error parsing error", e)
            null
        }
    }

    /**
     * Sets PurchaseFailed with a ValidationFailed error and emits WebCheckoutError. The event's
     * message is taken from PLYError.AbsentReceipt for every caller.
     */
    internal fun webCheckoutFailed(
        webCheckoutProvider: PLYWebCheckoutProvider,
        url: String?
    ) {
        PLYStoreManager.updateState(State.PurchaseFailed.apply {
            error = PLYError.ValidationFailed()
        })
        PLYEventManager.newEvent(PLYEvent.WebCheckoutError(
            providerName = webCheckoutProvider.name,
            successUrl = url,
            message = PLYError.AbsentReceipt.message.orEmpty()
        ))
    }

    // MARK: - Lifecycle
    private val isAppInForeground: Boolean
        get() = PLYSessionManager.isApplicationVisible

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    /**
     * The isActive check skips a continuation that is already cancelled, for example by the 20
     * minute timeout.
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // Resume any pending suspender
        pollingContinuation.getAndSet(null)?.let { if (it.isActive) it.resume(Unit) }
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

    /**
     * Returns at once if the app is visible; otherwise it suspends until onStart resumes it. For
     * example, with the app in the background for 25 minutes, the timeout fires at 20 minutes and
     * cancelProcess stops polling.
     */
    internal suspend fun awaitForegroundIfNeeded() {
        if (isAppInForeground) return
        try {
            withTimeout(20.minutes) {
                // Suspends until onStart resumes the stored continuation
                suspendCancellableCoroutine<Unit> { continuation ->
                    pollingContinuation.set(continuation)
                    // The continuation is stored before the observer is added. A newly added
                    // observer is brought up to the current lifecycle state, so if the app is
                    // already started, onStart fires and finds the continuation.
                    mainHandler.post {
                        ProcessLifecycleOwner.get().lifecycle.addObserver(this@WebCheckoutManager)
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            cancelProcess()
        }
    }
}
