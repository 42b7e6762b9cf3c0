package io.fenteno.ext.presentation

import io.fenteno.ext.PLYPricingPhase

/**
 * A store offer of a plan as the store sells it, for a screen to show: the offer's store id
 * [storeOfferId] (null for the base plan), the base plan [basePlanId], the [phases] before the
 * regular price, and the store's [offerToken] that a purchase under the offer needs.
 */
data class PLYSubscriptionOffer(
    val basePlanId: String?,
    val storeOfferId: String?,
    val phases: List<PLYPricingPhase>,
    val offerToken: String?,
)
