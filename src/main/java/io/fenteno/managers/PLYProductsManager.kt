package io.fenteno.managers

import android.os.SystemClock

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.fentenoScope
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.resolveOrStub
import io.fenteno.storage.PLYPurchasesStorage
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptions
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeout

import org.jetbrains.annotations.VisibleForTesting

object PLYProductsManager : PLYCoroutineScope {

    override val job = SupervisorJob()

    internal var fetchProductsJob: Job? = null

    // Clock used for the refetch cooldown; replaceable in tests.
    // Defaults to SystemClock.elapsedRealtime.
    @VisibleForTesting
    internal var elapsedRealtimeProvider: () -> Long = { SystemClock.elapsedRealtime() }

    // Cooldown applied after a refetch attempt that produced no usable store
    // products, so that repeated callers don't trigger a new store fetch on
    // every call.
    @Volatile
    private var refetchCooldownUntil: Long = 0L

    /**
     * 30 s, measured on elapsedRealtimeProvider.
     */
    private const val REFETCH_COOLDOWN_MS: Long = 30_000L

    private val refetchLock = Any()

    private var refetchAttempt: Deferred<Unit>? = null

    // Bumped by external resets (resetRefetchCooldown) so that an in-flight
    // refetch from a previous epoch can't undo the cooldown reset by stamping
    // its own expiry on completion.
    private var refetchSession: Int = 0

    suspend fun refreshProducts() {
        PLYLogger.d("Refreshing products...")
        // Only plans with a store id are requested, and plan types other than these four are never
        // fetched.
        val subscriptions = PLYManager.products.flatMap { it.plans }.filter { it.type == DistributionType.RENEWING_SUBSCRIPTION || it.type == DistributionType.NON_RENEWING_SUBSCRIPTION }.filter { it.store_product_id != null }
        val nonConsumables = PLYManager.products.flatMap { it.plans }.filter { it.type == DistributionType.NON_CONSUMABLE }.filter { it.store_product_id != null }
        val consumables = PLYManager.products.flatMap { it.plans }.filter { it.type == DistributionType.CONSUMABLE }.filter { it.store_product_id != null }
        // A child scope receives the cancellation getProductsFromStore makes on a store failure,
        // so this manager's own scope stays usable.
        coroutineScope { getProductsFromStore(subscriptions, nonConsumables, consumables) }
    }

    suspend fun fetchProducts() {
        fetchProducts(awaitAllSteps = true)
    }

    internal suspend fun fetchProducts(awaitAllSteps: Boolean) {
        val previousJob = fetchProductsJob
        if (previousJob?.isActive == true) {
            // A previous fetch is still running: wait for it instead of starting
            // a new one, and stop there if store products are now available.
            try {
                withTimeout(10.seconds) { awaitPreviousFetchProducts() }
            } catch (e: TimeoutCancellationException) {
                PLYLogger.e("Timeout while waiting for previous fetchProductsJob to complete", e)
                fetchProductsJob?.cancel(e)
            }
            // Reached after the previous job ended or timed out. Only when store products are
            // still missing does a new fetch start.
            if (hasStoreProducts()) return
        }
        // Otherwise (first time, or previous job finished/cancelled), cancel any
        // stalled job and start a fresh one.
        fetchProductsJob?.cancel()

        val productsApplied = CompletableDeferred<Unit>()
        val job = fentenoScope.launch(Dispatchers.Default) {
            try {
                // The job refreshes the store products, completes productsApplied (which releases
                // awaitAllSteps = false callers; complete is idempotent, so the later calls in
                // finally and invokeOnCompletion are no-ops once it has fired), then runs the
                // user steps: pending purchases, subscriptions, non-consumables, auto import.
                PLYProductsManagerFetchProductsJob(productsApplied)(this)
            } catch (e: Exception) {
                PLYLogger.e("No products found", e)
            } finally {
                productsApplied.complete(Unit)
            }
        }
        fetchProductsJob = job

        // Make sure unhandled cancellations or failures don't break the signal
        job.invokeOnCompletion {
            productsApplied.complete(Unit)
        }

        // Caller chooses how strong a guarantee it needs:
        //  - awaitAllSteps = false → return as soon as the products have been
        //    applied (or the job has ended). Later steps keep running in the
        //    background.
        //  - awaitAllSteps = true → block the caller until the whole job has
        //    finished.
        if (!awaitAllSteps) {
            productsApplied.await()
        } else {
            job.join()
        }
    }

    internal suspend fun fetchPlansAndProducts(subscriptions: PLYUserSubscriptions) {
        val products = allProducts(false)
        // The lists are snapshotted, cleared and refilled in their original order, so each
        // subscription is replaced by a copy carrying the resolved plan and product.
        // allProducts(false) never triggers a fetch.
        val activeSubscriptions = subscriptions.activeSubscriptions.toMutableList()
        subscriptions.activeSubscriptions.clear()
        activeSubscriptions.forEach { subscription ->
            val (product, plan) = products.resolveOrStub(
                subscription.data.planId,
                subscription.data.planPublicId,
                subscription.data.planVendorId,
            )
            subscriptions.activeSubscriptions.add(subscription.copy(subscription.data.copy(plan = plan), plan, product))
        }
        val expiredSubscriptions = subscriptions.expiredSubscriptions.toMutableList()
        subscriptions.expiredSubscriptions.clear()
        expiredSubscriptions.forEach { subscription ->
            val (product, plan) = products.resolveOrStub(
                subscription.data.planId,
                subscription.data.planPublicId,
                subscription.data.planVendorId,
            )
            subscriptions.expiredSubscriptions.add(subscription.copy(subscription.data.copy(plan = plan), plan, product))
        }
    }

    @VisibleForTesting
    internal fun updateExpiredSubscription() {
        PLYUserSubscriptionsStorage.refreshHasExpiredSubscription()
    }

    @VisibleForTesting
    internal suspend fun fetchUserSubscriptionsIfNeeded() {
        val startTime = System.currentTimeMillis()
        if (!PLYManager.configuration.userSubscriptionAutoFetchActivated) return

        PLYLogger.d("Check if should fetch user subscriptions")

        val hasStoreProduct = hasStoreProducts()
        // Runs the sync in a supervisor scope so that a failing child
        // doesn't cancel its siblings.
        supervisorScope { syncUserSubscriptions(hasStoreProduct) }
        // Expired subscriptions are refreshed only when store products are present.
        if (hasStoreProduct) {
            updateExpiredSubscription()
        }
        PLYLogger.internalLog("fetchUserSubscriptionsIfNeeded duration: ${System.currentTimeMillis() - startTime}ms")
    }

    internal suspend fun syncUserSubscriptions(hasStoreProducts: Boolean) {
        fetchUserSubscriptionsScoped(hasStoreProducts)
    }

    internal fun updateProducts(products: List<StoreProduct>) {
        val newProducts = mutableListOf<PLYProduct>()

        PLYManager.products.forEach { ply_product ->
            val newPlans = mutableListOf<PLYPlan>()
            ply_product.plans.forEach { ply_plan ->
                val storeProduct = products.find {
                    // On Google Play one subscription product can hold several base plans, so the
                    // base plan must also match. Otherwise the first entry with that product id
                    // wins.
                    if(PLYStoreManager.getStoreType() == StoreType.GOOGLE_PLAY_STORE && ply_plan.basePlanId != null) {
                        it.productId() == ply_plan.store_product_id && it.basePlanId() == ply_plan.basePlanId
                    } else {
                        it.productId() == ply_plan.store_product_id
                    }}

                // apply changes the existing plan object in place, and a plan with no match gets
                // null, which clears an earlier store product. Only the PLYProduct wrappers are
                // copied.
                val modifiedPlan = ply_plan.apply { this.storeProduct = storeProduct }
                newPlans.add(modifiedPlan)
            }
            newProducts.add(ply_product.copy(plans = newPlans))
        }
        PLYManager.products = newProducts

        if (hasStoreProducts()) {
            PLYLogger.d("Products available to purchase")
        } else {
            PLYLogger.d("Products setup from ${PLYStoreManager.getStoreType()} failed")
        }
    }

    private suspend fun fetchHistory() {
        val startTime =  System.currentTimeMillis()
        val history = PLYStoreManager.getHistory().toList()
        PLYPurchasesStorage.set(history)
        PLYSessionManager.setHasNonConsumable(newValue = history.any { it.type == DistributionType.NON_CONSUMABLE })
        PLYLogger.d("User purchase history fetched with ${PLYPurchasesStorage.purchases.size} items found")
        PLYLogger.internalLog("fetchHistory duration: ${System.currentTimeMillis() - startTime}ms")
    }

    /**
     * Lets the store finish the purchases still in progress; it synchronizes each of them with the
     * backend.
     */
    internal fun handlePendingPurchases() = launch(Dispatchers.Default) {
        val startTime = System.currentTimeMillis()

        PLYStoreManager.handlePendingPurchases()

        PLYLogger.d("Pending purchases successfully handled and synchronized")
        PLYLogger.internalLog("handlePendingPurchases duration: ${System.currentTimeMillis() - startTime}ms")
    }

    internal fun autoImportError(error: PLYError?) {
        PLYLogger.w("Unable to auto import purchases during ${PLYManager.storage.autoImportRetryCount} try", error)
        // Both handlers are cleared on error, so later synchronizations do not report into this
        // import.
        PLYStoreManager.synchronizeResultHandler = null
        PLYStoreManager.synchronizeErrorHandler = null
    }

    fun hasStoreProducts(): Boolean {
        // Returning true when there is nothing to match against means refetch paths and the
        // cooldown treat this as success, so no store fetch is tried.
        if (PLYManager.products.isEmpty()) return true // Must create products
        if (PLYManager.products.flatMap { it.plans }.isEmpty()) return true // Must create plans
        if (PLYManager.products.flatMap { it.plans }.mapNotNull { it.store_product_id }.isEmpty()) return true // must associate plans with store product
        // True only if at least one plan with a store id was matched to a store product by the
        // last update.
        return PLYManager.products.flatMap { it.plans }.any { it.storeProduct != null }
    }

    fun getPlanFromStoreProductId(id: String): PLYPlan? {
        return PLYManager.products.flatMap { it.plans }
            .firstOrNull { it.store_product_id == id }
    }

    internal suspend fun allProducts(fetch: Boolean = false): List<PLYProduct> {
        // A refetch happens only when asked for, when store products are missing, and when a store
        // is usable. awaitAllSteps = false returns once products are applied, so later steps keep
        // running.
        if (fetch && !hasStoreProducts() && PLYStoreManager.hasUsableStore()) return sharedRefetch { session ->
            withRefetchCooldown(session) {
                fetchProducts(awaitAllSteps = false)
            }
        }
        return PLYManager.products
    }

    // Lightweight variant that only refetches the store products.
    internal suspend fun refetchStoreProductsOnly(): List<PLYProduct> {
        if (!hasStoreProducts() && PLYStoreManager.hasUsableStore()) return sharedRefetch { session ->
            io.fenteno.managers.refetchStoreProductsOnly(session)
        }
        return PLYManager.products
    }

    private suspend fun sharedRefetch(body: suspend (Int) -> Unit): List<PLYProduct> {
        val attempt = synchronized(refetchLock) {
            val existing = refetchAttempt
            when {
                // Callers arriving while an attempt is running share its Deferred, so concurrent
                // callers trigger one store fetch, not one each.
                existing?.isActive == true -> existing
                // A cooldown of 0 always passes, because elapsed realtime is never negative. The
                // clock counts from boot, so changes to the wall clock cannot shorten or extend a
                // cooldown.
                elapsedRealtimeProvider() >= refetchCooldownUntil -> {
                    // Capture the current epoch under the lock so an external
                    // `resetRefetchCooldown()` between now and the body running
                    // can make this attempt a no-op (see refetchSession).
                    val startedSession = refetchSession
                    fentenoScope.async {
                        try {
                            sharedRefetchAttempt(body, startedSession)
                        } finally {
                            synchronized(refetchLock) {
                                refetchAttempt = null
                            }
                        }
                    }.also { refetchAttempt = it }
                }
                else -> null
            }
        }

        if (attempt == null) {
            PLYLogger.d("Store products refetch is in cooldown, skipping")
            // While in cooldown the current list is returned unchanged, even if it still has no
            // store products.
            return PLYManager.products
        }

        try {
            // Every caller awaiting the shared attempt receives the same failure, including
            // cancellation, and it is rethrown to each one after logging.
            attempt.await()
        } catch (e: Throwable) {
            PLYLogger.e("No products found", e)
            throw e
        }
        return PLYManager.products
    }

    internal suspend fun refetchStoreProducts(session: Int) = withRefetchCooldown(session) {
        PLYLogger.d("Starting refetch of store products...")
        refreshProducts()
    }

    // Wraps a refetch body. The cooldown is computed AFTER the body finishes,
    // using the same clock source as the up-front check, but the stamp itself
    // is gated by `refetchSession`: if an external `resetRefetchCooldown()`
    // bumped the session while the body was in flight, this completion is
    // treated as stale and does not undo the reset.
    internal suspend fun withRefetchCooldown(session: Int, block: suspend () -> Unit) {
        try {
            block()
        } finally {
            // Success, or nothing to fetch, clears the cooldown. A failed attempt ending at
            // elapsed 100_000 ms blocks new attempts until 130_000 ms. The value is computed in
            // finally, so a throwing body still sets a cooldown.
            val cooldownUntil = if (hasStoreProducts()) {
                0L
            } else {
                elapsedRealtimeProvider() + REFETCH_COOLDOWN_MS
            }
            synchronized(refetchLock) {
                // Only stamp the cooldown if the epoch is still the one we
                // started in. A reset call bumps refetchSession, so a stale
                // completion losing this gate is the desired behaviour: the
                // reset wins.
                if (session == refetchSession) {
                    refetchCooldownUntil = cooldownUntil
                }
            }
        }

    }

    // Clears the cooldown and any in-flight attempt, and opens a new refetch
    // epoch so that a stale refetch cannot stamp its own expiry on completion.
    internal fun resetRefetchCooldown() {
        synchronized(refetchLock) {
            refetchCooldownUntil = 0L
            refetchAttempt = null
            // Only equality with the captured value is checked, so wrapping past Int.MAX_VALUE
            // does not matter.
            refetchSession++
        }
    }
}
