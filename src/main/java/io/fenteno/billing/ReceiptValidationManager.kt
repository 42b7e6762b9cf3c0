package io.fenteno.billing

import androidx.annotation.VisibleForTesting
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYReceiptStatus
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYContentIdManager
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYApiErrorResponse
import io.fenteno.models.PLYError
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceipt
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.telemetry.OperationHandle
import io.fenteno.telemetry.OperationTerminal
import java.io.IOException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Owns the post-purchase receipt-validation workflow: sending a fresh receipt to the backend,
 * polling for the verification status, consuming the purchase, and updating the local session.
 */
internal class ReceiptValidationManager(
    internal val store: Store,
) : PLYCoroutineScope {
    /**
     * A SupervisorJob keeps one failed validation or polling child from cancelling this scope, so
     * later validate and synchronize calls can still launch.
     */
    override val job: CompletableJob = SupervisorJob()

    /**
     * This is replaced together with activeValidator, so at most one polling coroutine and one
     * validator holding a telemetry handle are active at a time.
     */
    private var receiptPollingJob: Job? = null
    private var activeValidator: Validator? = null
    /**
     * Tokens consumed by this instance. A TRANSMITTING poll followed by COMPLETED consumes a
     * purchase once. Entries are never removed here.
     */
    private val consumedTokens: MutableSet<String> = mutableSetOf()

    /**
     * Sends the receipt for server-side validation, then polls until it is verified.
     */
    fun validate(
        purchaseReceipt: PLYPurchaseReceipt,
        isRestoration: Boolean,
        isSilent: Boolean = false,
        isLastValidation: Boolean = true,
        isInteractive: Boolean = true
    ) = launch(Dispatchers.Default) {
        // The current purchase may be null, for example on restoration. fillPurchaseReceipt then
        // receives a null product.
        val receipt = PLYStoreManager.fillPurchaseReceipt(store.currentPurchase?.product, purchaseReceipt)

        // The transaction update is timed only when no purchase or restore operation is already timed.
        // The handle is handed to the validator on success, ended on a receipt creation error,
        // and abandoned in `finally` on any other exit.
        val syncFlowHandle: OperationHandle? =
            if (PLYStoreManager.purchaseOperationHandle == null && PLYStoreManager.restoreOperationHandle == null)
                PLYManager.telemetryController.operationStart("fenteno.transaction.update") else null
        // This is non-null only while this coroutine must still release the handle. It is cleared
        // once the handle passes to a Validator or is ended, so `finally` abandons it only on an
        // exception or cancellation before that.
        var ownedHandle: OperationHandle? = syncFlowHandle

        try {
            if (!isRestoration) {
                // The purchase event is sent before verification, so it is recorded even when
                // verification fails.
                PLYEventManager.newEvent(
                    PLYEvent.InAppPurchased(
                        store.currentPurchase?.plan?.vendorId,
                        store.currentPurchase?.offer?.vendorId,
                        PLYSessionManager.lastPurchasedActionPresentation
                    )
                )
            }

            val response = PLYStoreManager.verifyPurchase(receipt, isRestoration)

            val body = response.body()
            val respReceipt = body?.receipt

            // A successful response without a receipt in its body takes the error path.
            if (response.isSuccessful && respReceipt != null) {
                val validator = Validator(
                    respReceipt,
                    receipt,
                    isRestoration,
                    isLastValidation,
                    isSilent,
                    transactionUpdateHandle = syncFlowHandle,
                    isInteractive = isInteractive
                )
                // The validator now owns the handle
                ownedHandle = null
                checkReceipt(validator)
            } else {
                // On this path the handle is ended as failed rather than abandoned. It is null
                // when a purchase or restore operation is already timed.
                PLYManager.telemetryController.operationEnd(
                    syncFlowHandle, false, "receipt creation failed"
                )
                ownedHandle = null
                // No Validator exists yet, so delivery is computed from the same flags. For
                // example, a non-interactive call gives NONE.
                onReceiptCreationError(response, isRestoration, isSilent, receipt, Validator.deliveryOf(isInteractive, isLastValidation))
            }
        } finally {
            PLYManager.telemetryController.operationAbandon(ownedHandle)
        }
    }

    /**
     * Starts polling the backend for the receipt's verification status,
     * replacing any polling still in progress.
     */
    @Synchronized
    private fun checkReceipt(validator: Validator) {
        // The previous polling is cancelled before its validator's handle is ended. Ending clears
        // that handle, so later end or abandon calls on the old validator pass null.
        receiptPollingJob?.cancel()
        activeValidator?.endTransactionUpdate(false, "superseded by a newer validation")
        activeValidator = validator
        // Polling runs on IO. Each status it fetches reaches verifyReceiptStatus, which switches
        // to Main.
        receiptPollingJob = launch(Dispatchers.IO, block = checkReceiptPolling(this, validator))
    }

    /**
     * Processes the receipt status returned from the backend.
     *
     * This is where callback state is updated, we notify the SDK client
     * of the validation result and consume the purchase after successful
     * verification.
     */
    @VisibleForTesting
    internal suspend fun verifyReceiptStatus(
        receipt: PLYReceipt,
        purchases: PLYPurchaseResponse?,
        validator: Validator,
    ): Unit = withContext(Dispatchers.Main) {

        fun onFailure(error: Throwable) {
            // runCatching also catches cancellation. A cancelled scope abandons the handle and
            // rethrows instead of reporting an error.
            if (!isActive) {
                validator.abandonTransactionUpdate()
                throw error
            }

            if (validator.isSynchronize) {
                // A Throwable that is not an Exception gives Unknown(null).
                PLYStoreManager.notifySynchronizeError((error as? PLYError) ?: PLYError.Unknown(error as? Exception))
            } else {
                // Only the last validation changes client state, but every non-synchronize
                // validation ends its own handle.
                if (validator.isLast) {
                    validator.updateState(State.ConsumedError(validator.purchaseReceipt.purchaseToken, error.message))
                }
                validator.endTransactionUpdate(false, error.message)
            }
            // Cancelling this scope marks the cycle finished so no further status is processed.
            this@withContext.cancel()
        }

        when (receipt.validationStatus) {
            PLYReceiptStatus.COMPLETED -> runCatching {
                // A synchronization skips consumption, callbacks, the content id move and
                // pending-token removal. It still refreshes subscriptions and products.
                if (!validator.isSynchronize) {
                    consume(validator.purchaseReceipt)
                    Fenteno.mutableDataPurchase.postValue(store.currentPurchase?.plan)

                    // NONE calls nothing. INTERMEDIATE uses purchaseResultHandler. FINAL uses the
                    // handler returned by takeFlowResultHandler.
                    val resultHandler = when (validator.callbackDelivery) {
                        PLYStoreManager.CallbackDelivery.NONE -> null
                        PLYStoreManager.CallbackDelivery.INTERMEDIATE -> PLYStoreManager.purchaseResultHandler
                        PLYStoreManager.CallbackDelivery.FINAL -> PLYStoreManager.takeFlowResultHandler()
                    }
                    resultHandler?.invoke(store.currentPurchase?.plan)

                    when {
                        validator.purchaseReceipt.contentId != null -> {
                            // The content id moves from the product key to the purchase token key.
                            PLYContentIdManager.removeForProduct(validator.purchaseReceipt.productId)
                            PLYContentIdManager.saveForPurchaseToken(
                                validator.purchaseReceipt.purchaseToken,
                                validator.purchaseReceipt.contentId
                            )
                        }
                    }

                    // The pending token is removed only after consumption and the result callback
                    // succeed.
                    PLYManager.storage.removePendingToken(validator.purchaseReceipt.purchaseToken)
                }
                refreshSubscriptionsFromReceipt(purchases)
                PLYProductsManager.refreshProducts()

                PLYEventManager.newEvent(
                    PLYEvent.ReceiptValidated(
                        store.currentPurchase?.plan?.vendorId,
                        store.currentPurchase?.offer?.vendorId,
                        PLYSessionManager.lastPurchasedActionPresentation
                    )
                )

                // Persist the conversion only when a presentation was tracked for this purchase
                PLYSessionManager.lastPurchasedActionPresentation?.let { presentation ->
                    if (presentation.internalId != null) {
                        PLYUserDataStorage.updateConvertedScreenEntity(
                            presentation.internalId,
                            presentation.internalPlacementId,
                            DateUtils.getCurrentDate()
                        )
                    }
                }

                if (validator.isSynchronize) {
                    PLYStoreManager.notifySynchronizeSuccess(store.currentPurchase?.plan)
                } else {
                    if (validator.isLast) {
                        validator.updateState(
                            if (validator.isRestoration) {
                                State.RestorationComplete(
                                    store.currentPurchase?.plan,
                                    validator.isSilent
                                )
                            } else {
                                State.PurchaseComplete(store.currentPurchase?.plan)
                            }
                        )
                    }
                    validator.endTransactionUpdate(true, null)
                }

                // Shared session state is kept through earlier validations of a batch so their
                // events still carry the presentation.
                if (validator.isLast || validator.isSynchronize) {
                    PLYEvent.contentId = null
                    PLYSessionManager.clearLastPurchasedActionPresentation()
                }
                this@withContext.cancel()
            }.onFailure {
                onFailure(it)
            }

            // The scope is not cancelled, so polling continues.
            PLYReceiptStatus.VERIFYING -> {
                // Do nothing the remote check is still pending
            }

            PLYReceiptStatus.TRANSMITTING -> {
                // As soon as the transaction is processed,
                // it is consumable, so we don't wait for the final server response
                runCatching {
                    // Consuming at TRANSMITTING records the token, so the later COMPLETED consume
                    // is skipped.
                    consume(validator.purchaseReceipt)
                }.onFailure {
                    if (!isActive) throw it
                    // The state update here does not depend on isLast. The scope stays active, so
                    // polling continues after a consumption error.
                    validator.updateState(State.ConsumedError(validator.purchaseReceipt.purchaseToken, it.message))
                }
            }

            PLYReceiptStatus.PENDING -> {
                // A synchronization stops here with a null error.
                if (validator.isSynchronize) {
                    // Do we need to notify the client that the purchase is ignored in case of synchro?
                    PLYStoreManager.notifySynchronizeError(null)
                    this@withContext.cancel()
                    return@withContext
                }

                // Kept until the purchase completes, so the next products fetch hands it to the
                // store's handlePendingPurchases (COMPLETED removes it).
                PLYManager.storage.savePendingToken(validator.purchaseReceipt.purchaseToken)
                if (validator.isLast) {
                    // The content id is re-keyed by token, as on COMPLETED, even though the
                    // purchase is not confirmed.
                    if (validator.purchaseReceipt.contentId != null) {
                        PLYContentIdManager.removeForProduct(validator.purchaseReceipt.productId)
                        PLYContentIdManager.saveForPurchaseToken(
                            validator.purchaseReceipt.purchaseToken,
                            validator.purchaseReceipt.contentId
                        )
                    }

                    val error = PLYError.PurchasePending
                    PLYEventManager.newEvent(
                        PLYEvent.ReceiptFailed(
                            error,
                            store.currentPurchase?.plan?.vendorId,
                            PLYSessionManager.lastPurchasedActionPresentation
                        )
                    )

                    PLYLogger.w("Receipt verification failed ${error.message}")
                    validator.updateState(State.PurchaseFailed.apply {
                        this.error = error
                    })

                    PLYSessionManager.clearLastPurchasedActionPresentation()
                }
                // A pending purchase ends this cycle and its telemetry as a failure.
                validator.endTransactionUpdate(false, PLYError.PurchasePending.message)
                this@withContext.cancel()
            }

            PLYReceiptStatus.FAILED -> {
                val error = PLYError.ValidationFailed().apply {
                    // The server's error message replaces the default one when present.
                    message = receipt.errorMessage ?: message
                }

                // Unlike the other status paths, non-last validations send no failure event here.
                if (validator.isSynchronize || validator.isLast) {
                    PLYEventManager.newEvent(
                        PLYEvent.ReceiptFailed(
                            error,
                            store.currentPurchase?.plan?.vendorId,
                            PLYSessionManager.lastPurchasedActionPresentation
                        )
                    )
                }

                if (validator.isSynchronize) {
                    PLYStoreManager.notifySynchronizeError(error)
                }  else {
                    if (validator.isLast) {
                        PLYLogger.w("Receipt verification failed ${error.message}")
                        validator.updateState(State.PurchaseFailed.apply {
                            this.error = error
                        })

                        PLYSessionManager.clearLastPurchasedActionPresentation()
                    }
                }

                validator.endTransactionUpdate(false, error.message)
                this@withContext.cancel()
            }

            else -> {
                // A synchronization stops here with a null error.
                if (validator.isSynchronize) {
                    // Do we need to notify the client that the purchase is ignored in case of synchro?
                    PLYStoreManager.notifySynchronizeError(null)
                    this@withContext.cancel()
                    return@withContext
                }

                val error = PLYError.AbsentReceipt
                // Unlike FAILED, this event is sent for every non-synchronize validation, not only
                // the last.
                PLYEventManager.newEvent(
                    PLYEvent.InAppPurchaseFailed(
                        error,
                        store.currentPurchase?.plan?.vendorId,
                        store.currentPurchase?.offer?.vendorId,
                        PLYSessionManager.lastPurchasedActionPresentation
                    )
                )

                PLYLogger.w("No receipt found")

                if (validator.isLast) {
                    validator.updateState(State.PurchaseFailed.apply {
                        this.error = error
                    })

                    PLYSessionManager.clearLastPurchasedActionPresentation()
                }

                validator.endTransactionUpdate(false, PLYError.AbsentReceipt.message)
                this@withContext.cancel()
            }
        }
    }

    /**
     * Refresh user subscriptions from the receipt.
     */
    @VisibleForTesting
    internal suspend fun refreshSubscriptionsFromReceipt(
        purchases: PLYPurchaseResponse?,
    ) {
        refreshEntitlementsFromReceipt(purchases)
    }

    /**
     * Instructs the [Store] to consume the purchase using the provided [purchaseReceipt].
     * A consumed token is remembered so that it is not consumed twice.
     */
    private suspend fun consume(
        purchaseReceipt: PLYPurchaseReceipt,
    ): Boolean {
        // Consumption is skipped when shouldConsume is false, the token was already consumed, or
        // the running mode disallows validation. A token is recorded only when the store reports
        // success, so a failed consume can run again on a later poll.
        if (purchaseReceipt.shouldConsume && !consumedTokens.contains(purchaseReceipt.purchaseToken)) {
            if (Fenteno.runningMode.checkCanValidateTransaction()) {
                val consumed = store.consume(purchaseReceipt)
                if (consumed) consumedTokens.add(purchaseReceipt.purchaseToken)
            }
        }
        return false
    }

    /**
     * Notifies the client of a receipt check error.
     * Retrieves detailed error information from the response body if available.
     * Checks whether the app is in a synchronization process and notifies appropriately.
     * Updates the state based on the type of failure (restoration or purchase).
     *
     * @param response The [Response] object containing the result of the API call.
     * @param validator The validator of the receipt being checked.
     */
    internal fun checkingReceiptError(response: Response<PLYReceiptResponse>?, validator: Validator) {
        var errorMessage: String? = null
        try {
            // Reading the error body can throw. The error is then built without a server message.
            errorMessage = response?.errorBody()?.string()
        } catch (e: Throwable) {
            // Do nothing
        }
        val error = PLYError.Network(
            response?.code(), PLYApiErrorResponse.parseError(errorMessage)?.format()
        )
        PLYLogger.w("Check receipt error $error")

        // Synchronize validators are built without a telemetry handle, so there is nothing to end
        // on this path.
        if (validator.isSynchronize) {
            PLYStoreManager.notifySynchronizeError(error)
            return
        }

        // Send this error for the data pipeline
        if (validator.isRestoration) {
            PLYEventManager.newEvent(PLYEvent.RestoreFailed(error, store.currentPurchase?.plan?.vendorId))
        } else {
            PLYEventManager.newEvent(
                PLYEvent.InAppPurchaseFailed(
                    error,
                    store.currentPurchase?.plan?.vendorId,
                    store.currentPurchase?.offer?.vendorId,
                    PLYSessionManager.lastPurchasedActionPresentation
                )
            )
        }

        // Notify the sdk client of the failure
        if (validator.isRestoration) {
            // A restoration failure carries isSilent, so silent restorations stay distinguishable
            // for the client.
            validator.updateState(State.RestorationFailed(validator.isSilent).apply {
                this.error = error
            })
        } else {
            validator.updateState(State.PurchaseFailed.apply {
                this.error = error
            })
        }

        validator.endTransactionUpdate(false, error.message)
    }

    /**
     * No Validator exists yet, so state goes directly through PLYStoreManager.updateState with the
     * given delivery.
     */
    private suspend fun onReceiptCreationError(
        response: Response<PLYReceiptResponse>?,
        isRestoration: Boolean,
        isSilent: Boolean,
        receipt: PLYPurchaseReceipt,
        callbackDelivery: PLYStoreManager.CallbackDelivery
    ) {
        PLYLogger.d("Network Error $response")
        val errorMessage = getErrorMessage(response)
        val error = PLYError.Network(
            response?.code(), PLYApiErrorResponse.parseError(errorMessage)?.format()
        )

        PLYLogger.w("Send receipt error $error")

        // Send this error for the data pipeline
        if (isRestoration) {
            PLYEventManager.newEvent(PLYEvent.RestoreFailed(error, store.currentPurchase?.plan?.vendorId))
        } else {
            PLYEventManager.newEvent(
                PLYEvent.InAppPurchaseFailed(
                    error,
                    store.currentPurchase?.plan?.vendorId,
                    store.currentPurchase?.offer?.vendorId,
                    PLYSessionManager.lastPurchasedActionPresentation
                )
            )
        }

        // Notify the sdk client of the failure
        if (isRestoration) {
            PLYStoreManager.updateState(State.RestorationFailed(isSilent).apply {
                this.error = error
            }, callbackDelivery)
        } else {
            PLYStoreManager.updateState(State.PurchaseFailed.apply {
                this.error = error
            }, callbackDelivery)
        }
    }

    /**
     * The error body is read on Default. An IOException yields null, so the error has no server
     * message. Other exceptions propagate.
     */
    private suspend fun getErrorMessage(response: Response<PLYReceiptResponse>?) = try {
        withContext(Dispatchers.Default) {
            response?.errorBody()?.string().also {
                PLYLogger.d("Network Error $it")
            }
        }
    } catch (e: IOException) {
        PLYLogger.d("Error parsing error", e)
        null
    }

    /**
     * Forces a receipt synchronization with the server,
     * then polls until the receipt is verified.
     *
     * @param receipt The receipt to synchronize
     * @param product The product associated with the receipt
     * @param auto Forwarded to [PLYStoreManager.syncPurchase]
     */
    fun synchronize(receipt: PLYPurchaseReceipt, product: PLYProduct, auto: Boolean) = launch {
        val purchaseReceipt = PLYStoreManager.fillPurchaseReceipt(product, receipt)
        val response = PLYStoreManager.syncPurchase(purchaseReceipt, auto)

        val body = response.body()
        val respReceipt = body?.receipt

        if (response.isSuccessful && respReceipt != null) {
            // This validator is silent, last by default and interactive by default, and carries no
            // telemetry handle.
            checkReceipt(
                Validator(
                    responseReceipt = respReceipt,
                    purchaseReceipt = purchaseReceipt,
                    isSilent = true,
                    isSynchronize = true,
                )
            )
        } else {
            PLYStoreManager.notifySynchronizeError(
                PLYError.Network(
                    response.code(),
                    PLYApiErrorResponse.parseError(getErrorMessage(response))?.format()
                )
            )
        }
    }

    fun cancelReceiptPolling() {
        receiptPollingJob?.cancel()
        receiptPollingJob = null
        // The handle is abandoned rather than ended. Clearing the validator keeps a later
        // checkReceipt from ending it again.
        activeValidator?.abandonTransactionUpdate()
        activeValidator = null
    }

    /**
     * The flags and telemetry handle for one receipt-checking cycle.
     */
    class Validator(
        val responseReceipt: PLYReceipt,
        val purchaseReceipt: PLYPurchaseReceipt,
        val isRestoration: Boolean = false,
        val isLast: Boolean = true,
        val isSilent: Boolean = false,
        val isSynchronize: Boolean = false,

        /**
         * The `fenteno.transaction.update` telemetry handle, if any. It is either ended by
         * [endTransactionUpdate] or dropped by [abandonTransactionUpdate], at most once.
         */
        private var transactionUpdateHandle: OperationHandle? = null,

        /**
         * When `false`, the outcome is delivered to no callback ([Validator.callbackDelivery] is NONE).
         */
        val isInteractive: Boolean = true
    ) {
        /**
         * Where this receipt's outcome is delivered: NONE when not interactive,
         * otherwise FINAL or INTERMEDIATE depending on [isLast].
         * Delivers via [PLYStoreManager.updateState].
         */
        val callbackDelivery: PLYStoreManager.CallbackDelivery
            get() = deliveryOf(isInteractive, isLast)

        /**
         * Every state change for this receipt uses this validator's delivery.
         */
        fun updateState(state: State) = PLYStoreManager.updateState(state, callbackDelivery)

        fun endTransactionUpdate(success: Boolean, errorMessage: String?, terminal: OperationTerminal? = null) {
            // The handle is cleared before use, so end and abandon together act at most once. A
            // second call passes null.
            val handle = transactionUpdateHandle
            transactionUpdateHandle = null
            PLYManager.telemetryController.operationEnd(handle, success, errorMessage, terminal)
        }

        /**
         * Drops the transaction-update telemetry handle without ending it.
         */
        fun abandonTransactionUpdate() {
            val handle = transactionUpdateHandle
            transactionUpdateHandle = null
            PLYManager.telemetryController.operationAbandon(handle)
        }

        companion object {
            /**
             * Maps the interactive and last flags of a receipt cycle onto a
             * [PLYStoreManager.CallbackDelivery]: NONE when not interactive, otherwise
             * FINAL for the last validation and INTERMEDIATE for the others.
             */
            fun deliveryOf(isInteractive: Boolean, isLast: Boolean): PLYStoreManager.CallbackDelivery = when {
                // isInteractive is checked first. deliveryOf(false, true) gives NONE, not FINAL,
                // and deliveryOf(true, false) gives INTERMEDIATE.
                !isInteractive -> PLYStoreManager.CallbackDelivery.NONE
                isLast -> PLYStoreManager.CallbackDelivery.FINAL
                else -> PLYStoreManager.CallbackDelivery.INTERMEDIATE
            }
        }
    }
}
