package io.fenteno.managers

import android.app.Activity
import android.content.Context

import androidx.annotation.RestrictTo
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData

import io.fenteno.billing.Store
import io.fenteno.common.fentenoScope
import io.fenteno.ext.DistributionType
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.State
import io.fenteno.ext.toLog
import io.fenteno.ext.presentation.PLYSubscriptionOffer
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.models.PLYReceipt
import io.fenteno.models.PLYWebCheckoutProvider
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.models.PricingInfo
import io.fenteno.telemetry.OperationHandle
import io.fenteno.telemetry.OperationTerminal

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow

import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response

import kotlin.time.Duration.Companion.seconds

object PLYStoreManager {
    /**
     * Identifies which caller error callback [updateState] delivers a state to.
     *
     * - [FINAL]: error states take (and clear) the flow-style error handler.
     * - [INTERMEDIATE]: the armed flow-style error handler is used without
     *   being cleared.
     * - [NONE]: no caller callback is used.
     */
    enum class CallbackDelivery {
        FINAL,
        INTERMEDIATE,
        NONE
    }

    /**
     * Registration order is the order checkAvailabilityOfInAppPurchase tries stores in.
     */
    internal val availableStores = mutableListOf<Store>()

    internal var store: Store? = null

    /**
     * Telemetry op handle for the in-flight `purchase()` call.
     * Closed by [endPurchaseOperation] on a terminal state, or as
     * superseded when a new `purchase()` starts.
     */
    @Volatile
    internal var purchaseOperationHandle: OperationHandle? = null

    /**
     * Telemetry op handle for the in-flight `restorePurchases()` call.
     * Closed by [endRestoreOperation] on a terminal state, or as
     * superseded when `restorePurchases()` is called again.
     */
    @Volatile
    internal var restoreOperationHandle: OperationHandle? = null

    /**
     * Flow-style purchase / restore callbacks, armed by [armFlowHandlers]
     * and consumed by [takeFlowResultHandler] / [takeFlowErrorHandler].
     * Arming and taking go through [flowHandlersLock].
     */
    @Volatile
    internal var purchaseResultHandler: ((PLYPlan?) -> Unit)? = null

    @Volatile
    internal var purchaseErrorHandler: ((PLYError) -> Unit)? = null

    private val flowHandlersLock = Any()

    /**
     * Callbacks invoked by [notifySynchronizeSuccess] / [notifySynchronizeError].
     */
    internal var synchronizeResultHandler: ((PLYPlan?) -> Unit)? = null

    internal var synchronizeErrorHandler: ((PLYError?) -> Unit)? = null

    /**
     * Telemetry handles of the in-flight `synchronize` calls, oldest first.
     * At most [MAX_IN_FLIGHT_SYNCHRONIZE_OPERATIONS] are kept; when a new one
     * is opened, the oldest ones are closed as failed. Each handle is closed
     * by [notifySynchronizeSuccess] / [notifySynchronizeError], or on [close].
     */
    private val synchronizeOperationHandles = ArrayDeque<OperationHandle>()
    private const val MAX_IN_FLIGHT_SYNCHRONIZE_OPERATIONS = 4

    /** Closes [purchaseOperationHandle] with the given terminal status and clears it. */
    internal fun endPurchaseOperation(
        success: Boolean,
        errorMessage: String?,
        terminal: OperationTerminal? = null,
    ) {
        val handle = purchaseOperationHandle
        // Cleared before operationEnd so a later terminal state finds no handle to close again.
        purchaseOperationHandle = null
        PLYManager.telemetryController.operationEnd(
            handle,
            success,
            errorMessage,
            terminal,
        )
    }

    /** Closes [restoreOperationHandle] with the given terminal status and clears it. */
    internal fun endRestoreOperation(
        success: Boolean,
        errorMessage: String?,
        terminal: OperationTerminal? = null,
    ) {
        val handle = restoreOperationHandle
        restoreOperationHandle = null
        PLYManager.telemetryController.operationEnd(
            handle,
            success,
            errorMessage,
            terminal,
        )
    }

    /** Returns true when at least one [Store] has been registered in [availableStores]. */
    internal fun hasAnyStore(): Boolean = availableStores.isNotEmpty()

    /**
     * Arms (or clears, when passed null) the flow-style result / error handlers
     * for the next purchase or restore. Writes go through [flowHandlersLock].
     */
    internal fun armFlowHandlers(
        onSuccess: ((PLYPlan?) -> Unit)?,
        onError: ((PLYError) -> Unit)?,
    ) {
        synchronized(flowHandlersLock) {
            purchaseResultHandler = onSuccess
            purchaseErrorHandler = onError
        }
    }

    /**
     * Reads and clears the flow-style result handler. The error handler is
     * cleared as well, so neither outlives the request that armed them.
     */
    internal fun takeFlowResultHandler(): ((PLYPlan?) -> Unit)? =
        synchronized(flowHandlersLock) {
            // Both handlers are cleared, so a result or an error ends the request, and the other
            // callback can no longer fire.
            val handler = purchaseResultHandler
            purchaseResultHandler = null
            purchaseErrorHandler = null
            handler
        }

    /**
     * Reads and clears the flow-style error handler — symmetric to
     * [takeFlowResultHandler]: the result handler is cleared as well.
     */
    internal fun takeFlowErrorHandler(): ((PLYError) -> Unit)? =
        synchronized(flowHandlersLock) {
            val handler = purchaseErrorHandler
            purchaseResultHandler = null
            purchaseErrorHandler = null
            handler
        }

    /**
     * Opens a `fenteno.synchronize` operation, first closing the oldest ones as failed once
     * [MAX_IN_FLIGHT_SYNCHRONIZE_OPERATIONS] are in flight. Nothing is stored when no handle is returned.
     */
    private fun armSynchronizeOperation() {
        // Eviction runs while the queue is full, so with 4 in flight the oldest is removed and the
        // new one brings it back to 4. The queue never exceeds
        // MAX_IN_FLIGHT_SYNCHRONIZE_OPERATIONS.
        val evicted = synchronized(synchronizeOperationHandles) {
            buildList {
                while (synchronizeOperationHandles.size >= MAX_IN_FLIGHT_SYNCHRONIZE_OPERATIONS) {
                    add(synchronizeOperationHandles.removeFirst())
                }
            }
        }
        // Close evicted ops outside the lock.
        evicted.forEach {
            PLYManager.telemetryController.operationEnd(it, false, "superseded by a new synchronize")
        }
        // operationStart may return null; then nothing is queued and the matching notify call
        // takes an older handle, or none.
        PLYManager.telemetryController.operationStart("fenteno.synchronize")?.let {
            synchronized(synchronizeOperationHandles) { synchronizeOperationHandles.addLast(it) }
        }
    }

    private fun takeSynchronizeOperation(): OperationHandle? =
        synchronized(synchronizeOperationHandles) { synchronizeOperationHandles.removeFirstOrNull() }

    private fun endSynchronizeOperation(success: Boolean, errorMessage: String?) {
        PLYManager.telemetryController.operationEnd(
            takeSynchronizeOperation(),
            success,
            errorMessage,
        )
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun setSynchronizeResultHandler(handler: ((PLYPlan?) -> Unit)?) {
        synchronizeResultHandler = handler
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun setSynchronizeErrorHandler(handler: ((PLYError?) -> Unit)?) {
        synchronizeErrorHandler = handler
    }

    /** Invokes [synchronizeResultHandler] and closes the oldest in-flight `synchronize` op as successful. */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun notifySynchronizeSuccess(plan: PLYPlan? = null) {
        // Completions are paired first in, first out: this closes the oldest queued op, whichever
        // synchronize call actually finished.
        val handle = takeSynchronizeOperation()
        // finally closes the op even when the handler throws. runCatching keeps a telemetry
        // failure from replacing the handler's exception.
        try { synchronizeResultHandler?.invoke(plan) } finally {
            runCatching { PLYManager.telemetryController.operationEnd(handle, true, null) }
        }
    }

    /** Invokes [synchronizeErrorHandler] and closes the oldest in-flight `synchronize` op as failed. */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun notifySynchronizeError(error: PLYError?) {
        val handle = takeSynchronizeOperation()
        try { synchronizeErrorHandler?.invoke(error) } finally {
            runCatching { PLYManager.telemetryController.operationEnd(handle, false, error?.message) }
        }
    }

    internal suspend fun checkAvailabilityOfInAppPurchase(context: Context?) {
        if (store != null && store?.isReady == true) {
            return
        }
        PLYLogger.internalLog("Checking Store availability", level = LogLevel.INFO)
        // Stores are tried in registration order and the first available one wins. store is
        // assigned before the checks, so if none is available it is left holding the last
        // candidate.
        availableStores.forEach { storeCandidate ->
            store = storeCandidate

            // A version code that is not an integer counts as 0 and fails the check below.
            val currentVersion = (storeCandidate.versionCode.toIntOrNull() ?: 0)
            // Minimum store version code required by this core version.
            val storeVersion = "620000".toIntOrNull() ?: currentVersion

            val isCompatible = currentVersion >= storeVersion

            if (!isCompatible) {
                val message = "Your dependency for ${storeCandidate.type} is not up to date, your current version is $currentVersion, please update to version 6.2.0"
                PLYLogger.w(message)
                // Throwing ends the whole loop; later candidates are not tried.
                throw PLYError.InvalidStoreVersion(message)
            }

            PLYLogger.d("Checking availability of ${store?.type}")
            if (store?.checkAvailability() != true) {
                // Skips to the next candidate.
                return@forEach
            }

            PLYLogger.d("Store is ${store?.type}")
            checkStoreVersion(context)
            store?.connect()
            // Returns after the first store that passed both checks and was connected.
            return
        }
    }

    /**
     * Logs a warning when the store's billing library major version is above 7.
     */
    internal fun checkStoreVersion(context: Context?) {
        if (context == null) return
        val version = store?.getStoreVersion(context) ?: return
        // Only the leading component is compared: "8.0.0" warns, "7.1" does not, and a non-numeric
        // major is ignored.
        val major = version.split(".").firstOrNull()?.toIntOrNull() ?: return
        if (major > 7) {
            "[GooglePlay] Billing library version $version detected, a conflict may occur, please check our documentation.".toLog("https://sdk-docs.example/su/28h1xdy", LogLevel.WARN)
        }
    }

    /**
     * Sends the receipt to the backend for verification.
     */
    suspend fun verifyPurchase(
        receipt: PLYPurchaseReceipt,
        restore: Boolean = false
    ) = PLYManager.network { verifyPurchaseBlock(receipt, restore) }

    fun fillPurchaseReceipt(product: PLYProduct?, receipt: PLYPurchaseReceipt): PLYPurchaseReceipt {

        // PLYProduct.plans can be null; the pricing fill-in is then skipped.
        val plyPlan = product?.plans?.firstOrNull { plan -> plan.store_product_id == receipt.productId && plan.sameBasePlan(receipt.basePlanId)}
        val pricingInfo = plyPlan?.let { plan ->
            var pricingInfo = PricingInfo(
                plan.amount(receipt.storeOfferId),
                currency = plan.currencyCode(),
                freeTrialUnit = plan.freeTrialPeriod(receipt.storeOfferId)?.unit?.value,
                freeTrialDuration = plan.freeTrialDuration(receipt.storeOfferId),
                subscriptionUnit = plan.period()?.unit?.value,
                subscriptionDuration = plan.duration(),
                quantity = receipt.pricingInfo?.quantity
            )
            val introAmount = plan.offerAmount(receipt.storeOfferId)
            // An offer amount of 0 leaves all intro fields unset, so a free intro offer carries no
            // intro pricing.
            if (introAmount > 0) {
                pricingInfo = pricingInfo.copy(
                    introAmount =  introAmount,
                    introUnit = plan.offerPeriod(receipt.storeOfferId)?.unit?.value,
                    introDuration = plan.offerDuration(receipt.storeOfferId),
                    introNumberOfUnits = plan.offerCycles(receipt.storeOfferId)
                )
            }
            pricingInfo
        }

        // Precedence: content id saved for the purchase token, then for the store product id, then
        // the global event content id.
        val contentId = PLYContentIdManager.getForPurchaseToken(receipt.purchaseToken) ?:
        PLYContentIdManager.getForStoreProductId(receipt.productId) ?: PLYEvent.contentId

        // The presentation where the purchase action happened wins over the one last displayed.
        val loadedPresentation = PLYSessionManager.lastPurchasedActionPresentation ?: PLYSessionManager.lastDisplayedPresentation

        return receipt.copy(
            isConsumed = true,
            pricingInfo = pricingInfo,
            contentId = contentId,
            presentationId = loadedPresentation?.internalId,
            presentationVendorId = loadedPresentation?.internalPlacementId,
            audienceId = loadedPresentation?.internalAudienceId,
            abTestId = loadedPresentation?.internalAbTestId,
            abTestVariantId = loadedPresentation?.internalAbTestVariantId,
            campaignId = loadedPresentation?.internalCampaignId,
            flowId = loadedPresentation?.flow?.id,
            flowStepId = loadedPresentation?.flow?.stepId,
            triggeredBy = loadedPresentation?.triggeringEvent?.type,
            triggerSlug = loadedPresentation?.triggeringEvent?.name
        )
    }

    /**
     * Sends the receipt to the backend, tracked as a `fenteno.purchase.sync` operation.
     */
    suspend fun syncPurchase(
        receipt: PLYPurchaseReceipt,
        auto: Boolean
    ): Response<PLYReceiptResponse> {
        // The operation succeeds iff HTTP 2xx, the non-2xx status rides in the error;
        // it is abandoned on cancellation.
        val handle = PLYManager.telemetryController.operationStart(
            "fenteno.purchase.sync",
        )
        // Only cancellation is caught. The imported CancellationException is the JVM type that
        // coroutine cancellation extends, so cancelled calls are abandoned, not ended, and the
        // exception is rethrown.
        return try {
            PLYManager.network { syncPurchaseResponse(receipt, auto) }
                .also { response ->
                    PLYManager.telemetryController.operationEnd(
                        handle,
                        response.isSuccessful,
                        if (response.isSuccessful) null else "http ${response.code()}",
                    )
                }
        } catch (e: CancellationException) {
            PLYManager.telemetryController.operationAbandon(handle)
            throw e
        }
    }

    suspend fun getSubscriptions(subscriptions: List<PLYPlan>) = store?.getProducts(DistributionType.RENEWING_SUBSCRIPTION, subscriptions) ?: emptyList()

    suspend fun getNonConsumables(nonConsumables: List<PLYPlan>) = store?.getProducts(DistributionType.NON_CONSUMABLE, nonConsumables) ?: emptyList()

    suspend fun getConsumables(consumables: List<PLYPlan>) = store?.getProducts(DistributionType.CONSUMABLE, consumables) ?: emptyList()

    suspend fun getHistory() = store?.getHistory(DistributionType.RENEWING_SUBSCRIPTION) ?: emptyList()

    suspend fun getSubscriptionsPurchasesToken() = store?.getSubscriptionsPurchasesToken() ?: emptyList()

    suspend fun getNonConsumablesPurchasesToken() = store?.getNonConsumablesPurchasesToken() ?: emptyList()

    suspend fun handlePendingPurchases() {
        store?.handlePendingPurchases()
    }

    fun restorePurchases(isSilent: Boolean) {
        // A previous restore still in flight gets superseded.
        if (restoreOperationHandle != null) {
            endRestoreOperation(
                success = false,
                errorMessage = "superseded by a new restore",
                terminal = OperationTerminal.superseded,
            )
        }
        restoreOperationHandle = PLYManager.telemetryController
            .operationStart("fenteno.restore")
        // RestoreStarted is not terminal, so the handle opened above stays open.
        updateState(State.RestoreStarted)
        if (store != null) {
            store?.restorePurchases(isSilent = isSilent)
        } else {
            // RestorationFailed is terminal and closes the restore op from the updateState
            // coroutine.
            updateState(State.RestorationFailed(isSilent))
            // If the failed state carried an error, updateState has already taken the handler,
            // this returns null and the caller is not called twice.
            takeFlowErrorHandler()?.invoke(PLYError.NoStoreConfigured)
        }
    }

    fun synchronizePurchases(auto: Boolean = false, callback: ((PLYError?) -> Unit)?) {
        // Each `synchronize` call opens one telemetry operation.
        armSynchronizeOperation()
        if (store != null) {
            store?.synchronizePurchases(auto, callback)
        } else {
            endSynchronizeOperation(success = false, errorMessage = PLYError.NoStoreConfigured.message)
            callback?.invoke(PLYError.NoStoreConfigured)
            // Also deliver to the flow-style error handler, without clearing it.
            purchaseErrorHandler?.invoke(PLYError.NoStoreConfigured)
        }
    }

    /**
     * `true` when the active store reports itself as available.
     */
    internal fun hasUsableStore(): Boolean = store?.isAvailable == true

    /**
     * Waits, for at most 5 seconds, for an available store to connect.
     * Returns whether the store is then available and ready; `false` on timeout.
     */
    internal suspend fun ensureConnected(): Boolean {
        if (isStoreAvailable()) return true
        // store is captured once so the awaited store is the one that was checked, even if store
        // is reassigned meanwhile.
        val current = store
        if (current != null && current.isAvailable) {
            return try {
                withTimeout(5.seconds) {
                    current.awaitConnection()
                }
                // Rechecked because a completed awaitConnection alone does not prove the store is
                // ready.
                isStoreAvailable()
            } catch (e: TimeoutCancellationException) {
                false
            }
        }
        return false
    }

    @Deprecated(message = "Internal SDK method, will be removed in a future version")
    suspend fun connect(): Boolean {
        return ensureConnected()
    }

    fun disconnect() {
        PLYLogger.d("Disconnect from ${store?.type}")
        store?.disconnect()
    }

    fun close() {
        // disconnect reads store, so it must run before store is cleared.
        disconnect()
        store = null
        availableStores.clear()
        // Close any in-flight operations so they don't stay open after shutdown.
        endPurchaseOperation(success = false, errorMessage = "sdk closed")
        endRestoreOperation(success = false, errorMessage = "sdk closed")
        // Handles are copied and cleared under the lock, then closed outside it.
        val staleSync = synchronized(synchronizeOperationHandles) {
            val list = synchronizeOperationHandles.toList()
            synchronizeOperationHandles.clear()
            list
        }
        staleSync.forEach {
            PLYManager.telemetryController.operationEnd(it, false, "sdk closed")
        }
    }

    fun getStoreType() = store?.type
    fun getPromoCodeUrl() = store?.promoCodeUrl

    /**
     * Without a store this returns a new LiveData with no value that no later store will update.
     */
    fun getPurchaseStateLiveData(): LiveData<State> = store?.state?.asLiveData() ?: MutableLiveData()

    /** The purchase state of the current store, behind [io.fenteno.ext.Fenteno.purchaseState]. */
    internal val purchaseState: StateFlow<State>
        get() = getPurchaseState()

    /** The purchase state of the current store as LiveData. */
    internal val purchaseStateLiveData: LiveData<State>
        get() = getPurchaseStateLiveData()

    fun getPurchaseState(): StateFlow<State> {
        // Without a store this is a new flow fixed at State.Empty, not linked to a store set
        // later.
        return store?.state ?: MutableStateFlow(State.Empty)
    }

    /**
     * Broadcast of the states passed to [updateState], independent of the
     * current [store].
     */
    internal val _purchaseStateEvents = MutableSharedFlow<State>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    internal fun purchaseStateEvents(): Flow<State> = _purchaseStateEvents.asSharedFlow()

    fun hasStore() = store != null

    fun purchase(activity: Activity, plan: PLYPlan, product: PLYProduct, offer: PLYPromoOffer?) {
        // A previous purchase still pending gets superseded.
        if (purchaseOperationHandle != null) {
            endPurchaseOperation(
                success = false,
                errorMessage = "superseded by a new purchase",
                terminal = OperationTerminal.superseded,
            )
        }
        purchaseOperationHandle = PLYManager.telemetryController
            .operationStart("fenteno.purchase")

        // Without a store no state is published, so armed flow handlers are not called here.
        if (store == null) {
            // No store: close the telemetry handle and stop.
            endPurchaseOperation(success = false, errorMessage = "no store configured")
            return
        }

        store?.connect { success, plyError ->
            if (success) {
                val contentId = store?.contentId
                val storeProductId = plan.store_product_id
                // The content id is saved before purchase so fillPurchaseReceipt can find it by
                // store product id.
                if (contentId != null && storeProductId != null) {
                    PLYContentIdManager.saveForStoreProductId(storeProductId, contentId)
                }
                store?.purchase(activity, plan, product, offer)
            } else {
                // Error(-1) is terminal and closes the purchase op; a missing connect error falls
                // back to CloudServiceNetworkConnectionFailed.
                updateState(State.Error(-1).also { errorState ->
                    errorState.error = plyError ?: PLYError.CloudServiceNetworkConnectionFailed
                })
            }
        }
    }

    fun readyToPurchase() {
        if (store?.isReady == true) updateState(State.Setup)
        else updateState(State.Empty)
    }

    fun openCancellationPage(activity: Activity, plan : PLYPlan?) {
        store?.cancel(activity, plan)
    }

    /**
     * Closes the in-flight purchase / restore telemetry handle when
     * [state] is a terminal state. Other states leave both handles alone.
     */
    internal fun endOperationForTerminalState(state: State) {
        when (state) {
            // ── Purchase ops ─────────────────────────────────────
            is State.PurchaseComplete -> endPurchaseOperation(success = true, errorMessage = null, terminal = OperationTerminal.success)
            // PurchaseFailed also closes an open restore when no purchase is open, as
            // restoration_failed.
            State.PurchaseFailed -> endOpenPurchaseOrRestore(
                errorMessage = state.error?.message ?: "purchase failed",
                purchaseTerminal = OperationTerminal.purchase_failed,
                restoreTerminal = OperationTerminal.restoration_failed,
            )
            State.AlreadyPurchased -> endPurchaseOperation(
                success = false,
                errorMessage = "already purchased",
                terminal = OperationTerminal.already_purchased,
            )
            State.ItemNotOwned -> endPurchaseOperation(
                success = false,
                errorMessage = "item not owned",
                terminal = OperationTerminal.item_not_owned,
            )
            is State.PurchaseDeferred -> endPurchaseOperation(
                success = false,
                errorMessage = "deferred",
                terminal = OperationTerminal.deferred,
            )

            // ── Restore ops ──────────────────────────────────────
            is State.RestorationComplete -> endRestoreOperation(success = true, errorMessage = null, terminal = OperationTerminal.success)
            is State.RestorationFailed -> endRestoreOperation(
                success = false,
                errorMessage = state.error?.message ?: "restoration failed",
                terminal = OperationTerminal.restoration_failed,
            )
            is State.RestorationNoProducts -> endRestoreOperation(
                success = false,
                errorMessage = "no products to restore",
                terminal = OperationTerminal.no_products_to_restore,
            )
            // ── Error close (gated on open op kind) ─────────────
            is State.ConsumedError -> {
                // The default restore terminal equals purchaseTerminal, so an open restore closes
                // as consumed_error too.
                endOpenPurchaseOrRestore(
                    errorMessage = state.message ?: "consumed error",
                    purchaseTerminal = OperationTerminal.consumed_error,
                )
            }
            is State.Error, State.Disconnected, State.NotAvailable -> {
                // A cancelled payment closes as `cancelled` rather than `store_error`.
                val isCancellation = state.error == PLYError.PaymentCancelled
                val purchaseTerminal = when {
                    isCancellation -> OperationTerminal.cancelled
                    else -> OperationTerminal.store_error
                }
                endOpenPurchaseOrRestore(
                    errorMessage = (state as? State.Error)?.message ?: "store error",
                    purchaseTerminal = purchaseTerminal,
                )
            }
            else -> { /* non-terminal */ }
        }
    }

    /**
     * Closes [purchaseOperationHandle] OR [restoreOperationHandle] —
     * but ONLY when the matching open op exists. No-op otherwise.
     *
     * Priority: purchase first, restore second.
     */
    private fun endOpenPurchaseOrRestore(
        errorMessage: String,
        purchaseTerminal: OperationTerminal,
        restoreTerminal: OperationTerminal = purchaseTerminal,
    ) {
        when {
            // Purchase wins when both are open; the restore handle then stays open for a later
            // terminal state.
            purchaseOperationHandle != null -> endPurchaseOperation(
                success = false,
                errorMessage = errorMessage,
                terminal = purchaseTerminal,
            )
            restoreOperationHandle != null -> endRestoreOperation(
                success = false,
                errorMessage = errorMessage,
                terminal = restoreTerminal,
            )
            // Else: no open op → leave both handles untouched.
        }
    }

    fun updateState(state: State): Job =
        updateState(state, CallbackDelivery.FINAL)

    /**
     * Publishes [state] and picks the caller error callback it is delivered to:
     * - [CallbackDelivery.NONE]: none.
     * - [CallbackDelivery.INTERMEDIATE], already purchased or item not owned:
     *   the armed flow-style error handler, without clearing it.
     * - otherwise error states and [State.RestorationNoProducts] take (and
     *   clear) the flow-style error handler; deferred purchases and consumed
     *   errors clear it without delivering to it.
     */
    internal fun updateState(state: State, delivery: CallbackDelivery): Job {
        // The handler is chosen here, on the calling thread, not inside the coroutine, so a take
        // clears the armed handlers at call time. The branch order matters: INTERMEDIATE,
        // AlreadyPurchased and ItemNotOwned only read the handler and leave it armed, even when
        // the state carries an error.
        val answersCaller = state.error != null || state is State.RestorationNoProducts
        val errorHandler: ((PLYError) -> Unit)? = when {
            delivery == CallbackDelivery.NONE -> null
            delivery == CallbackDelivery.INTERMEDIATE ||
                state == State.AlreadyPurchased ||
                state == State.ItemNotOwned -> purchaseErrorHandler
            answersCaller -> takeFlowErrorHandler()
            state is State.PurchaseDeferred || state is State.ConsumedError -> {
                takeFlowErrorHandler()
                null
            }
            else -> null
        }

        // updateStateBlock closes the telemetry op, answers the caller, then publishes the state
        // to the store's flow (Fenteno.purchaseState and its LiveData), the broadcast and the
        // purchase listener. The handler is called only when state.error is non-null (or for
        // RestorationNoProducts), so a taken handler for an error-free state is dropped.
        return fentenoScope.launch {
            updateStateBlock(state, errorHandler)
        }
    }

    fun isStoreAvailable(): Boolean = store?.isAvailable == true && store?.isReady == true

    /**
     * The validation status of a web checkout's [receipt], polled once the user is back from the
     * [provider]'s page. The receipt's id is the client reference the checkout was opened with.
     */
    internal suspend fun getWebCheckoutReceipt(
        provider: PLYWebCheckoutProvider,
        receipt: PLYReceipt,
    ): Response<PLYReceiptResponse> {
        val receiptId = receipt.id
            ?: return Response.error(599, "no receipt id for ${provider.name}".toResponseBody())
        return PLYManager.network { it.getReceipt(receiptId) }
    }

    fun getContentId() = store?.contentId

    /**
     * The content id the next purchase is linked to, kept by the current store (nothing is kept
     * without one).
     */
    internal var contentId: String?
        get() = getContentId()
        set(value) = setContentId(value)

    fun getStoreCountry() = store?.storeCountry()

    fun setContentId(contentId: String?) {
        store?.contentId = contentId
    }

    fun getSubscriptionOffer(plan: PLYPlan, storeOfferId: String?): PLYSubscriptionOffer? {
        return store?.getSubscriptionOffer(plan, storeOfferId)
    }
}
