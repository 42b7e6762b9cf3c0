package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The user's purchases as the backend knows them: active [subscriptions], [nonConsumables], and
 * [expiredSubscriptions] when the answer includes the history (null when it doesn't, which is not
 * the same as an empty history).
 *
 * JSON: `{"subscriptions": [PLYSubscription…], "non_consumables": [PLYNonConsumable…],
 * "expired_subscriptions": [PLYSubscription…]}`.
 */
@Serializable
data class PLYPurchaseResponse(
    @SerialName("subscriptions")
    val subscriptions: List<PLYSubscription> = emptyList(),
    @SerialName("non_consumables")
    val nonConsumables: List<PLYNonConsumable> = emptyList(),
    @SerialName("expired_subscriptions")
    val expiredSubscriptions: List<PLYSubscription>? = null,
)
