package io.fenteno.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A product of the catalogue configured in the Fenteno console, with the [plans] it is sold under.
 * [offers] are the promotional offers defined on the product as a whole; the subscription cache
 * drops them, since they are read again from the catalogue.
 *
 * JSON (the configuration's `products`):
 * `{"id": "…", "vendor_id": "…", "plans": [PLYPlan…], "offers": [PLYPromoOffer…]}`.
 */
@Parcelize
@Serializable
data class PLYProduct(
    @SerialName("id")
    val id: String = "",
    /** The id the app gives the product in the Fenteno console. */
    @SerialName("vendor_id")
    val vendorId: String? = null,
    @SerialName("plans")
    val plans: List<PLYPlan> = emptyList(),
    @SerialName("offers")
    val offers: List<PLYPromoOffer> = emptyList(),
) : Parcelable {

    companion object {
        /** A product the catalogue doesn't know, holding only [plan], for a subscription to a plan the catalogue doesn't know. */
        fun unresolvedFor(plan: PLYPlan): PLYProduct = PLYProduct(plans = listOf(plan))
    }
}

/**
 * The product holding the plan with the id [planId], with that plan; null when no product of
 * [products] has it, or [planId] is null.
 */
internal fun findProductAndPlan(products: List<PLYProduct>, planId: String?): Pair<PLYProduct, PLYPlan>? {
    if (planId == null) return null
    products.forEach { product ->
        product.plans.firstOrNull { it.id == planId }?.let { return product to it }
    }
    return null
}
