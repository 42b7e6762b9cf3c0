package io.fenteno.ext

import io.fenteno.models.PLYSubscriptionData

/**
 * Callback of [Fenteno.userSubscriptions] and [Fenteno.userSubscriptionsHistory] for Java callers.
 */
interface SubscriptionsListener {
    fun onSuccess(subscriptions: List<PLYSubscriptionData>)
    fun onFailure(throwable: Throwable)
}
