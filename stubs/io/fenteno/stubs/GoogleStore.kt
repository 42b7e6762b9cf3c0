/*
 * STAND-IN for Google Play billing, which can't be had here.
 *
 * `GoogleStore` is the store the SDK's own messages name (".stores(listOf(GoogleStore()))"). This
 * one talks to no billing service: it connects at once, reports a store product (without prices)
 * for every plan it is asked about, has no purchases and no history, ends every purchase as
 * cancelled by the user and finds nothing to restore. It never grants anything by itself.
 *
 * Only test code may make it "paid": it passes a `payment` function that returns the store receipt
 * of a purchase. The receipt then goes through the SDK's real validation with the backend (the
 * stand-in backend in tests), and the store remembers it for restore and synchronization.
 */
package io.fenteno.stubs

import android.app.Activity
import io.fenteno.billing.Store
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPeriod
import io.fenteno.ext.PLYPeriodUnit
import io.fenteno.ext.PLYPricingPhase
import io.fenteno.ext.State
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import io.fenteno.ext.presentation.PLYSubscriptionOffer
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.models.findProductAndPlan
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The stand-in Google Play store. [payment] is the billing sheet: given the plan and offer bought,
 * it returns the store's receipt, or null when the user doesn't pay. It answers null unless a
 * test passes one that pays.
 */
class GoogleStore(
    private val payment: (plan: PLYPlan, offer: PLYPromoOffer?) -> PLYPurchaseReceipt? = { _, _ -> null },
) : Store() {

    override var type: StoreType = StoreType.GOOGLE_PLAY_STORE

    /** The stand-in has no page to redeem promo codes on. */
    override val promoCodeUrl: String? = null

    /** The store-module version the SDK requires (6.2.0). */
    override val versionCode: String = "620000"

    @Volatile
    private var connected = false

    override val isReady: Boolean
        get() = connected

    /** The receipts of the purchases paid with this store, oldest first, until consumed. */
    private val owned = mutableListOf<PLYPurchaseReceipt>()

    override fun connect(callback: ((Boolean, PLYError?) -> Unit)?) {
        connected = true
        callback?.invoke(true, null)
    }

    override fun disconnect() {
        connected = false
    }

    override suspend fun checkAvailability(): Boolean = true

    override suspend fun getProducts(type: DistributionType, plans: List<PLYPlan>): Collection<StoreProduct> =
        plans.mapNotNull { plan ->
            plan.store_product_id?.let { StandInStoreProduct(it, plan.basePlanId, type) }
        }

    override suspend fun getHistory(type: DistributionType): Collection<PLYPlan> =
        ownedReceipts().mapNotNull { PLYProductsManager.getPlanFromStoreProductId(it.productId) }
            .filter { it.type == type }

    override suspend fun getSubscriptionsPurchasesToken(): Collection<String> =
        tokensOf(DistributionType.RENEWING_SUBSCRIPTION, DistributionType.NON_RENEWING_SUBSCRIPTION)

    override suspend fun getNonConsumablesPurchasesToken(): Collection<String> =
        tokensOf(DistributionType.NON_CONSUMABLE)

    /** Purchases here are paid or not at once, so none is ever left pending. */
    override suspend fun handlePendingPurchases() {
        PLYLogger.d("GoogleStore stand-in: no pending purchase")
    }

    override fun restorePurchases(triedToPurchaseProductId: String?, isSilent: Boolean) {
        val receipts = ownedReceipts()
        if (receipts.isEmpty()) {
            updateState(State.RestorationNoProducts(isSilent))
            return
        }
        // One after the other: each validation takes over the receipt polling of the one before,
        // so the last receipt sent must be the last to start polling; its result ends the restore.
        launch {
            receipts.forEachIndexed { index, receipt ->
                validator.validate(receipt, isRestoration = true, isSilent = isSilent, isLastValidation = index == receipts.lastIndex).join()
            }
        }
    }

    override fun synchronizePurchases(auto: Boolean, callback: ((PLYError?) -> Unit)?) {
        // Only the purchases of plans the catalogue knows can be sent with their product.
        val toSend = ownedReceipts().mapNotNull { receipt ->
            val plan = PLYProductsManager.getPlanFromStoreProductId(receipt.productId)
            findProductAndPlan(PLYManager.products, plan?.id)?.let { (product, _) -> receipt to product }
        }
        callback?.invoke(null)
        if (toSend.isEmpty()) {
            // Nothing to send: the synchronization is done.
            PLYStoreManager.notifySynchronizeSuccess(null)
            return
        }
        launch { toSend.forEach { (receipt, product) -> validator.synchronize(receipt, product, auto).join() } }
    }

    override fun purchase(activity: Activity, plan: PLYPlan, product: PLYProduct, offer: PLYPromoOffer?) {
        super.purchase(activity, plan, product, offer)
        currentPurchase?.basePlanId = plan.basePlanId
        currentPurchase?.offer = offer
        val receipt = payment(plan, offer)
        if (receipt == null) {
            updateState(State.Error(USER_CANCELED).apply { error = PLYError.PaymentCancelled })
            return
        }
        synchronized(owned) { owned.add(receipt) }
        purchasedFromStore(receipt.productId, receipt.purchaseToken)
        validator.validate(receipt, isRestoration = false)
    }

    /** Consuming hands the item over for good: the store forgets the purchase. */
    override suspend fun consume(purchaseReceipt: PLYPurchaseReceipt): Boolean {
        synchronized(owned) { owned.removeAll { it.purchaseToken == purchaseReceipt.purchaseToken } }
        return true
    }

    override fun cancel(activity: Activity, plan: PLYPlan?) {
        PLYLogger.w("GoogleStore stand-in: there is no store page to cancel ${plan?.vendorId ?: "a subscription"} on")
    }

    /** The stand-in has no store account; the device's country stands for it. */
    override fun storeCountry(): String? = Locale.getDefault().country.takeIf { it.isNotEmpty() }

    override fun getSubscriptionOffer(plan: PLYPlan, storeOfferId: String?): PLYSubscriptionOffer? {
        val storeProduct = plan.storeProduct ?: return null
        return PLYSubscriptionOffer(
            basePlanId = storeProduct.basePlanId(),
            storeOfferId = storeOfferId,
            phases = storeProduct.offerPhases(storeOfferId),
            offerToken = null,
        )
    }

    private fun ownedReceipts(): List<PLYPurchaseReceipt> = synchronized(owned) { owned.toList() }

    private fun tokensOf(vararg types: DistributionType): List<String> =
        ownedReceipts().filter { receipt ->
            PLYProductsManager.getPlanFromStoreProductId(receipt.productId)?.type in types
        }.map { it.purchaseToken }

    /**
     * A store product of the stand-in: the plan's store ids, without a price (the stand-in sells
     * nothing by itself), billed monthly when it is a subscription.
     */
    private class StandInStoreProduct(
        private val productId: String,
        private val basePlanId: String?,
        private val type: DistributionType,
    ) : StoreProduct {
        override fun productId(): String = productId
        override fun basePlanId(): String? = basePlanId
        override fun amount(storeOfferId: String?): Double = 0.0
        override fun currencyCode(): String = "USD"
        override fun period(): PLYPeriod? = when (type) {
            DistributionType.RENEWING_SUBSCRIPTION, DistributionType.NON_RENEWING_SUBSCRIPTION ->
                PLYPeriod(PLYPeriodUnit.MONTH, 1)
            else -> null
        }
        override fun offerPhases(storeOfferId: String?): List<PLYPricingPhase> = emptyList()
    }

    private companion object {
        /** Google Play's response code for a purchase the user cancelled. */
        const val USER_CANCELED = 1
    }
}
