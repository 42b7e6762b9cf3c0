package io.fenteno.billing

import android.app.Activity
import android.content.Context
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.State
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import io.fenteno.ext.presentation.PLYSubscriptionOffer
import io.fenteno.managers.PLYContentIdManager
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.managers.ensureConnectedBlock
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYPurchaseReceipt
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A store the SDK sells through, given to it with `Fenteno.Builder.stores`. It connects to the
 * store's billing service, reports the store's products and the user's purchases, runs purchases,
 * restores and synchronizations, and hands the receipts to the SDK for validation.
 */
abstract class Store : PLYCoroutineScope {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings or this scope.
     */
    override val job: CompletableJob = SupervisorJob()

    abstract var type: StoreType
    open var isAvailable: Boolean = true
    abstract val promoCodeUrl: String?
    var isSandbox: Boolean = false

    abstract val versionCode: String

    internal data class Purchase(
        val plan: PLYPlan,
        val product: PLYProduct,
    ) {
        /**
         * These are declared in the body, so they are left out of equals, hashCode and copy.
         */
        var basePlanId: String? = null
        var offer: PLYPromoOffer? = null
    }

    /** True once the store is connected and can sell. */
    abstract val isReady: Boolean

    internal var currentPurchase : Purchase? = null

    internal var validator = ReceiptValidationManager(this)

    // Null clears it, so a purchase made after one with a content id is not linked to that id.
    internal var contentId: String? = null

    private val _state = MutableStateFlow<State>(State.Empty)

    val state = _state.asStateFlow()

    /**
     * This updates this store's own state flow, while updateState goes through PLYStoreManager.
     */
    suspend fun emitState(state: State) {
        _state.emit(state)
    }

    fun updateState(state: State) {
        PLYStoreManager.updateState(state)
    }

    /**
     * endsInteractiveFlow selects FINAL delivery. Otherwise the update is sent as INTERMEDIATE.
     */
    fun updateState(state: State, endsInteractiveFlow: Boolean) {
        PLYStoreManager.updateState(
            state,
            if (endsInteractiveFlow) PLYStoreManager.CallbackDelivery.FINAL else PLYStoreManager.CallbackDelivery.INTERMEDIATE
        )
    }

    fun newEvent(event: PLYEvent) {
        PLYEventManager.newEvent(event)
    }

    abstract fun connect(callback: ((Boolean, PLYError?) -> Unit)? = null)

    /** Connects and suspends until the store reports the result, whether it connected or not. */
    internal suspend fun awaitConnection() = ensureConnectedBlock(this)
    abstract fun disconnect()

    abstract suspend fun checkAvailability(): Boolean

    @Suppress("UNUSED_PARAMETER")
    open fun getStoreVersion(context: Context): String? = null

    abstract suspend fun getProducts(type: DistributionType, plans: List<PLYPlan>): Collection<StoreProduct>
    abstract suspend fun getHistory(type: DistributionType): Collection<PLYPlan>

    abstract suspend fun getSubscriptionsPurchasesToken(): Collection<String>
    abstract suspend fun getNonConsumablesPurchasesToken(): Collection<String>
    abstract suspend fun handlePendingPurchases()
    abstract fun restorePurchases(triedToPurchaseProductId: String? = null, isSilent: Boolean = false)

    abstract fun synchronizePurchases(auto: Boolean = false, callback: ((PLYError?) -> Unit)? = null)

    open fun purchase(activity: Activity, plan: PLYPlan, product: PLYProduct, offer: PLYPromoOffer? = null) {
        // Each call replaces the previous purchase, so basePlanId and offer start null again.
        currentPurchase = Purchase(plan, product)
    }
    abstract suspend fun consume(purchaseReceipt: PLYPurchaseReceipt): Boolean

    abstract fun cancel(activity: Activity, plan: PLYPlan?)

    abstract fun storeCountry() : String?

    abstract fun getSubscriptionOffer(plan: PLYPlan, storeOfferId: String?): PLYSubscriptionOffer?

    fun purchasedFromStore(storeProductId: String, purchaseToken: String? = null) {
        // This is copied to a local so the null check can smart-cast a mutable property.
        val currentContentId = contentId
        // Null or blank ids are not saved. The token mapping is added only when a token is given.
        if (!currentContentId.isNullOrBlank()) {
            PLYContentIdManager.saveForStoreProductId(storeProductId, currentContentId)
            purchaseToken?.let { PLYContentIdManager.saveForPurchaseToken(it, currentContentId) }
        }
        contentId = null
    }

}
