package io.fenteno.models

/**
 * The subscription's plan block as emitted in the subscription attribute entries.
 */
data class SubscriptionPlan(
    val id: String?,
    val publicId: String?,
    val vendorId: String?,
)
