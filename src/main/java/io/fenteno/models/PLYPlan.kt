package io.fenteno.models

import android.os.Parcelable
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYPeriod
import io.fenteno.ext.PLYPricingPhase
import io.fenteno.ext.StoreProduct
import kotlinx.android.parcel.IgnoredOnParcel
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A plan of the catalogue configured in the Fenteno console: what the app sells, under the store
 * product [store_product_id] (and the base plan [basePlanId] on Google Play). Prices come from the
 * store: [storeProduct] is set once the store has reported the product, and stays null otherwise.
 *
 * JSON (inside a product's `plans`):
 * `{"id": "…", "public_id": "…", "vendor_id": "…", "store_product_id": "…", "base_plan_id": "…",
 * "type": "renewing_subscription", "promo_offers": [PLYPromoOffer…]}`.
 */
@Parcelize
@Serializable
data class PLYPlan(
    /** The plan's internal id; empty for a plan the catalogue doesn't know (see [unresolvedWithIdentifier]). */
    @SerialName("id")
    val id: String = "",
    @SerialName("public_id")
    val publicId: String? = null,
    /** The id the app gives the plan in the Fenteno console. */
    @SerialName("vendor_id")
    val vendorId: String? = null,
    @SerialName("store_product_id")
    val store_product_id: String? = null,
    @SerialName("base_plan_id")
    val basePlanId: String? = null,
    @SerialName("type")
    val type: DistributionType = DistributionType.RENEWING_SUBSCRIPTION,
    @SerialName("promo_offers")
    val promoOffers: List<PLYPromoOffer> = emptyList(),
) : Parcelable {

    /**
     * The store's product for this plan, set by the products refresh; never written to JSON or a
     * parcel, since it belongs to the running store.
     */
    @Transient
    @IgnoredOnParcel
    var storeProduct: StoreProduct? = null

    /** The plan's product id in the store; the same as [store_product_id]. */
    val productId: String?
        get() = store_product_id

    /**
     * Whether this plan is sold under the base plan [basePlanId]. A null [basePlanId] (stores
     * without base plans) matches any plan, and so does a plan that names no base plan.
     */
    fun sameBasePlan(basePlanId: String?): Boolean =
        basePlanId == null || this.basePlanId == null || this.basePlanId == basePlanId

    /** The regular price the offer [storeOfferId] renews at (the plan's price without one); null without a store product. */
    fun amount(storeOfferId: String? = null): Double? = storeProduct?.amount(storeOfferId)

    /** The currency of the prices; null without a store product. */
    fun currencyCode(): String? = storeProduct?.currencyCode()

    /** The billing period of the regular price; null for a product bought once or without a store product. */
    fun period(): PLYPeriod? = storeProduct?.period()

    /** How many units of [period] one billing period lasts. */
    fun duration(): Int? = period()?.numberOfUnits

    /** The period unit of the free trial of the offer [storeOfferId], if it starts with one. */
    fun freeTrialPeriod(storeOfferId: String?): PLYPeriod? = freeTrialPhase(storeOfferId)?.period

    /** How many units of [freeTrialPeriod] the free trial lasts in all. */
    fun freeTrialDuration(storeOfferId: String?): Int? =
        freeTrialPhase(storeOfferId)?.let { it.period.numberOfUnits * it.cycles }

    /** The introductory price of the offer [storeOfferId]; 0 when the offer has no paid introductory phase. */
    fun offerAmount(storeOfferId: String?): Double = introPhase(storeOfferId)?.amount ?: 0.0

    /** The billing period of the introductory price. */
    fun offerPeriod(storeOfferId: String?): PLYPeriod? = introPhase(storeOfferId)?.period

    /** How many units of [offerPeriod] one introductory billing period lasts. */
    fun offerDuration(storeOfferId: String?): Int? = introPhase(storeOfferId)?.period?.numberOfUnits

    /** How many times the introductory price is billed. */
    fun offerCycles(storeOfferId: String?): Int? = introPhase(storeOfferId)?.cycles

    private fun phases(storeOfferId: String?): List<PLYPricingPhase> =
        storeProduct?.offerPhases(storeOfferId).orEmpty()

    private fun freeTrialPhase(storeOfferId: String?): PLYPricingPhase? =
        phases(storeOfferId).firstOrNull { it.amount == 0.0 }

    private fun introPhase(storeOfferId: String?): PLYPricingPhase? =
        phases(storeOfferId).firstOrNull { it.amount > 0.0 }

    /**
     * The plan as a map, for the app's callbacks and the subscription maps; the price keys are
     * present only once the store has reported the product.
     */
    fun toMap(): Map<String, Any?> {
        val map = HashMap<String, Any?>()
        map["id"] = id
        map["publicId"] = publicId
        map["vendorId"] = vendorId
        map["productId"] = store_product_id
        map["basePlanId"] = basePlanId
        map["type"] = type.name
        storeProduct?.let {
            map["amount"] = amount()
            map["currencyCode"] = currencyCode()
            map["period"] = period()?.unit?.value
            map["duration"] = duration()
        }
        return map
    }

    companion object {
        /**
         * A plan the catalogue doesn't know, built from the identifiers a subscription carries, so
         * that the subscription can still be reported. Its [id] is empty when [planId] is null.
         */
        fun unresolvedWithIdentifier(planId: String?, planPublicId: String, planVendorId: String): PLYPlan =
            PLYPlan(
                id = planId ?: "",
                publicId = planPublicId.takeIf { it.isNotEmpty() },
                vendorId = planVendorId.takeIf { it.isNotEmpty() },
            )
    }
}
