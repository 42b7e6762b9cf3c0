package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A plan that the presentation on screen offers, as sent in an event's `purchasable_plans`. Built
 * by [io.fenteno.ext.PLYEvent.addPlan] from the presentation's plans.
 */
@Serializable
data class PLYEventPropertyPlan(
    @SerialName("plan_vendor_id") val planVendorId: String? = null,
    @SerialName("store_offer_id") val storeOfferId: String? = null,
    /** Whether the presentation selects this plan by default. */
    @SerialName("default") val default: Boolean? = null,
)
