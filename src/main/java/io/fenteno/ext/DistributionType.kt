package io.fenteno.ext

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How a plan is sold. It decides which store catalogue a plan's store product is looked up in and
 * whether a purchase is consumed after validation.
 */
@Serializable
enum class DistributionType {
    /** A subscription the store renews until the user cancels it. */
    @SerialName("renewing_subscription")
    RENEWING_SUBSCRIPTION,

    /** A subscription for a fixed period, bought again by hand. */
    @SerialName("non_renewing_subscription")
    NON_RENEWING_SUBSCRIPTION,

    /** Bought once and owned for good. */
    @SerialName("non_consumable")
    NON_CONSUMABLE,

    /** Used up once delivered, and bought again. */
    @SerialName("consumable")
    CONSUMABLE,
}
