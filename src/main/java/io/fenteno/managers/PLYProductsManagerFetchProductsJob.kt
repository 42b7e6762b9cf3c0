/*
 * Refreshes the store's products, then runs the follow-up steps in a fixed order: pending
 * purchases, cached subscriptions, expired-subscription update, active-subscription refresh,
 * non-consumable tokens with session flags, and auto-import. The caller's deferred is completed as
 * soon as products are refreshed, so waiters can resume before the later steps finish. Each store
 * or subscription step is wrapped in a telemetry operation that is ended with success or failure,
 * or abandoned on cancellation. Cancellation checks sit between steps, so a cancelled scope stops
 * the job before it writes later state.
 */
package io.fenteno.managers

import io.fenteno.ext.PLYLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

/**
 * Fetches products from the underlying store, then drives the subsequent user-personalisation
 * steps (pending purchases, subscription refresh, non-consumables check, auto-import).
 *
 * [productsApplied] is completed once the products have been refreshed from the store.
 */
internal class PLYProductsManagerFetchProductsJob(
    private val productsApplied: CompletableDeferred<Unit>
) {

    /**
     * Unified flow:
     * 1) Check store availability
     * 2) Fetch products from the store
     * 3) Handle pending purchases, update local subscriptions, sync non-consumables, update offer eligibility, optionally auto-import pending non-consumables
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        val startTime = System.currentTimeMillis()
        val telemetry = PLYManager.telemetryController

        if (!PLYStoreManager.isStoreAvailable()) {
            PLYLogger.d("No store found, cancelling fetching products")
            return
        }

        // The SDK is re-initialised only when no products are known and the session has not
        // started; a failing init is logged and the fetch goes on.
        if (PLYManager.products.isEmpty() && !PLYSessionManager.sdkStarted) {
            PLYLogger.i("No products found, restarting sdk")
            kotlin.runCatching { PLYManager.init() }
                .onFailure { throwable -> PLYLogger.e("Unable to restart sdk", throwable) }
        }

        PLYLogger.d("Fetching products from Store " + PLYStoreManager.getStoreType())

        // Skipped if the coroutine is no longer active.
        if (!scope.isActive) {
            PLYLogger.internalLog("fetchProducts duration: ${System.currentTimeMillis() - startTime}ms")
            return
        }

        val storeOpHandle = telemetry.operationStart("fenteno.store.products")
        // A cancellation abandons the telemetry operation instead of recording a failure; any
        // other error is recorded as a failure and rethrown, so invoke stops before completing
        // productsApplied.
        try {
            PLYProductsManager.refreshProducts()
            telemetry.operationEnd(storeOpHandle, success = true)
        } catch (ce: CancellationException) {
            telemetry.operationAbandon(storeOpHandle)
            throw ce
        } catch (t: Throwable) {
            telemetry.operationEnd(storeOpHandle, success = false, errorDescription = t.message ?: "operation failed")
            throw t
        }

        // complete is called only after refreshProducts returned normally; the steps below do not
        // delay callers awaiting this deferred.
        productsApplied.complete(Unit)

        PLYLogger.d("Handling pending purchases")
        PLYProductsManager.handlePendingPurchases()

        PLYLogger.d("Loading active and expired user subscriptions from cache")

        try {
            val loadOpHandle = telemetry.operationStart("fenteno.subscriptions.load")
            try {
                // withTimeoutOrNull returns null after 2 seconds instead of throwing, so the null
                // is turned into a TimeoutException. That exception is not a
                // CancellationException, so it is recorded as a failure, then caught by the outer
                // block and only logged, and the job continues.
                withTimeoutOrNull(2.seconds) { loadSubscriptionsFromCache() }
                    ?: throw TimeoutException("Loading user subscriptions is taking too long, cancelling it")
                telemetry.operationEnd(loadOpHandle, success = true)
            } catch (ce: CancellationException) {
                telemetry.operationAbandon(loadOpHandle)
                throw ce
            } catch (t: Throwable) {
                telemetry.operationEnd(loadOpHandle, success = false, errorDescription = t.message ?: "operation failed")
                throw t
            }
        } catch (timeoutException: TimeoutException) {
            PLYLogger.e(timeoutException.message ?: "Loading user subscriptions timed out")
        }

        // Runs even when loading from cache timed out.
        PLYProductsManager.updateExpiredSubscription()

        // Stop here if the caller's scope was cancelled.
        scope.ensureActive()

        try {
            PLYLogger.d("Fetching user active subscriptions if needed")
            val refreshOpHandle = telemetry.operationStart("fenteno.subscriptions.refresh")
            try {
                // A timeout here is handled the same way: recorded as a failed operation, logged,
                // and the job carries on.
                withTimeoutOrNull(5.seconds) { fetchActiveSubscriptions() }
                    ?: throw TimeoutException("Fetching user active subscriptions is taking too long, cancelling it")
                telemetry.operationEnd(refreshOpHandle, success = true)
            } catch (ce: CancellationException) {
                telemetry.operationAbandon(refreshOpHandle)
                throw ce
            } catch (t: Throwable) {
                telemetry.operationEnd(refreshOpHandle, success = false, errorDescription = t.message ?: "operation failed")
                throw t
            }
        } catch (timeoutException: TimeoutException) {
            PLYLogger.e(timeoutException.message ?: "Fetching user active subscriptions timed out")
        } catch (timeoutCancellation: TimeoutCancellationException) {
            PLYLogger.e("Fetching user active subscriptions is taking too long, cancelling it")
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            // Other failures are logged as a warning and rethrown, so the non-consumables step and
            // auto-import do not run.
            PLYLogger.w("Automatic user subscriptions refresh failed", t)
            throw t
        }

        // Same cancellation boundary before the non-consumables fetch and state setup.
        scope.ensureActive()

        val nonConsumablesHandle = telemetry.operationStart("fenteno.store.non_consumables")
        // Declared outside the try so the tokens stay usable afterwards; every catch branch
        // rethrows, so after the block the value is always assigned.
        val nonConsumablesTokens: List<PurchaseToken>
        try {
            nonConsumablesTokens = PLYStoreManager.getNonConsumablesPurchasesToken().toList()
            // Checked after the store call and before the session is changed, so a cancelled job
            // never sets the non-consumable flag or offer eligibility.
            scope.ensureActive()
            PLYSessionManager.setHasNonConsumable(nonConsumablesTokens.isNotEmpty())
            PLYSessionManager.setOfferEligibility()
            telemetry.operationEnd(nonConsumablesHandle, success = true)
        } catch (ce: CancellationException) {
            telemetry.operationAbandon(nonConsumablesHandle)
            throw ce
        } catch (t: Throwable) {
            telemetry.operationEnd(nonConsumablesHandle, success = false, errorDescription = t.message ?: "operation failed")
            throw t
        }

        PLYLogger.d("Initialization done")

        // Receives the same token list used to set the non-consumable flag.
        autoImportIfNeeded(nonConsumablesTokens)
        PLYLogger.internalLog("fetchProducts duration: ${System.currentTimeMillis() - startTime}ms")
    }

    /** Loads the user subscriptions cached on the device; returns once they are in memory. */
    private suspend fun loadSubscriptionsFromCache() {
        loadStoredUserSubscriptions()
    }

    /** Refreshes the user's active subscriptions from the backend when the configuration asks for it. */
    private suspend fun fetchActiveSubscriptions() {
        fetchUserSubscriptionsIfNeededInBackground()
    }
}
