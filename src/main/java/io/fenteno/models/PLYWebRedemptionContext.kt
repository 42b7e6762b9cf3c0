package io.fenteno.models

/**
 * What a successful web redemption gave the user: the first subscription of the redeemed
 * purchases, or null when the answers carried none.
 */
data class PLYWebRedemptionContext(
    val subscription: PLYSubscriptionData? = null,
)
