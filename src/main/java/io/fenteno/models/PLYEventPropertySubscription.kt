package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A subscription the user already has, as sent in an event's `running_subscriptions` when a plan
 * change is considered.
 */
@Serializable
data class PLYEventPropertySubscription(
    @SerialName("plan_vendor_id") val planVendorId: String? = null,
    @SerialName("product_vendor_id") val productVendorId: String? = null,
)
