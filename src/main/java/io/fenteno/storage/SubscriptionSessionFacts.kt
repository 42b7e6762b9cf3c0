package io.fenteno.storage

import io.fenteno.models.PLYSubscriptionData
import io.fenteno.models.subscriptionPlan

/**
 * What the session keeps of the user's active subscriptions, for the built-in attributes
 * (`has_active_subscription`, `current_active_product_ids`, `active_subscription_*`). The
 * `latest*` values describe the most recently bought subscription; they are null when there is
 * none.
 */
internal data class ActiveSubscriptionSessionFacts(
    val hasActiveSubscription: Boolean,
    /** The store product ids of the active subscriptions' plans. */
    val activeProductIds: List<String>,
    /** The revenues of all active subscriptions, in USD. */
    val cumulatedRevenuesInUsd: Double,
    val latestPlanVendorId: String?,
    val latestPromotionalOfferId: String?,
    val latestOfferType: String?,
    val latestStatus: String?,
    val latestStartedAt: String?,
    val latestNextRenewalAt: String?,
)

/**
 * What the session keeps of the user's expired subscriptions, for the built-in attributes
 * (`has_expired_subscription`, `expired_subscription_*`). The `latest*` values describe the
 * subscription that ended last; they are null when there is none.
 */
internal data class ExpiredSubscriptionSessionFacts(
    val hasExpiredSubscription: Boolean,
    /** The revenues of all expired subscriptions, in USD. */
    val cumulatedRevenuesInUsd: Double,
    val latestPlanVendorId: String?,
    val latestPromotionalOfferId: String?,
    val latestOfferType: String?,
    val latestStatus: String?,
    val latestStartedAt: String?,
    val latestExpiredAt: String?,
    val latestDurationInDays: Int?,
    val latestDurationInWeeks: Int?,
    val latestDurationInMonths: Int?,
)

/** The session facts of these active subscriptions; the most recent is the last bought. */
internal fun List<PLYSubscriptionData>.toActiveSessionFacts(): ActiveSubscriptionSessionFacts {
    val latest = maxByOrNull { it.data.purchasedAt ?: "" }
    return ActiveSubscriptionSessionFacts(
        hasActiveSubscription = isNotEmpty(),
        activeProductIds = mapNotNull { it.plan.store_product_id }.distinct(),
        cumulatedRevenuesInUsd = sumOf { it.data.cumulatedRevenuesInUSD },
        latestPlanVendorId = latest?.subscriptionPlan()?.vendorId,
        latestPromotionalOfferId = latest?.data?.offerIdentifier,
        latestOfferType = latest?.data?.offerType?.name,
        latestStatus = latest?.data?.subscriptionStatus?.name,
        latestStartedAt = latest?.data?.purchasedAt,
        latestNextRenewalAt = latest?.data?.nextRenewalAt,
    )
}

/** The session facts of these expired subscriptions; the most recent is the one that ended last. */
internal fun List<PLYSubscriptionData>.toExpiredSessionFacts(): ExpiredSubscriptionSessionFacts {
    // An expired subscription ended at its last renewal date; its purchase date stands in without one.
    val latest = maxByOrNull { it.data.nextRenewalAt ?: it.data.purchasedAt ?: "" }
    return ExpiredSubscriptionSessionFacts(
        hasExpiredSubscription = isNotEmpty(),
        cumulatedRevenuesInUsd = sumOf { it.data.cumulatedRevenuesInUSD },
        latestPlanVendorId = latest?.subscriptionPlan()?.vendorId,
        latestPromotionalOfferId = latest?.data?.offerIdentifier,
        latestOfferType = latest?.data?.offerType?.name,
        latestStatus = latest?.data?.subscriptionStatus?.name,
        latestStartedAt = latest?.data?.purchasedAt,
        latestExpiredAt = latest?.data?.nextRenewalAt,
        latestDurationInDays = latest?.data?.subscriptionDurationInDays,
        latestDurationInWeeks = latest?.data?.subscriptionDurationInWeeks,
        latestDurationInMonths = latest?.data?.subscriptionDurationInMonths,
    )
}
