/*
 * Turns the suspending subscription-history lookup into two callbacks and calls exactly one of
 * them per invocation.
 */
package io.fenteno.ext

import io.fenteno.models.PLYSubscriptionData

internal suspend fun fetchUserSubscriptionsHistory(
    invalidateCache: Boolean,
    onError: (Throwable) -> Unit,
    onSuccess: (List<PLYSubscriptionData>) -> Unit,
) {
    val subscriptions = try {
        Fenteno.userSubscriptionsHistory(invalidateCache)
    } catch (e: Throwable) {
        onError(e)
        // Returning here keeps onSuccess from running after a failure.
        return
    }
    onSuccess(subscriptions)
}
