package io.fenteno.managers

import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.supervisorScope

/**
 * Collects the active subscriptions tokens from the Play Store, persists them, and triggers an
 * optional server-side `userSubscriptions` refresh that interacts with `PLYManager`'s cache.
 *
 * A server request is started up front only when store products exist, the SDK is initialized,
 * subscriptions were not called recently and the subscriptions cache has expired.
 */
internal suspend fun fetchUserSubscriptionsScoped(hasStoreProducts: Boolean) = supervisorScope {
    // All four conditions must hold, otherwise null. The request is tied to this supervisor scope,
    // so a failing child doesn't cancel its siblings.
    val pendingSubscriptionRequest = if (
        hasStoreProducts &&
        PLYManager.isInitialized() &&
        !PLYManager.subscriptionCalledRecently() &&
        PLYManager.subscriptionsCacheExpired()
    ) {
        PLYManager.startSubscriptionsRequest(this)
    } else null

    try {
        val pastActiveTokens = PLYManager.storage.getActiveTokens()

        // Extract active purchases tokens
        val subscriptionsPurchasesToken = PLYStoreManager.getSubscriptionsPurchasesToken()
        val newActiveTokens = subscriptionsPurchasesToken.toList()
        // A cancelled caller stops here, before the stored tokens are overwritten.
        ensureActive()
        PLYManager.storage.saveActivePurchasesToken(newActiveTokens)

        // Tokens are saved even when there are no store products.
        if (hasStoreProducts) {
            // If number of active purchased subscriptions changed, or the token changed, we should invalidate cache
            // NB: We only call API here if current call has products
            val invalidateCache = pastActiveTokens.size != newActiveTokens.size
                    || pastActiveTokens.any { !newActiveTokens.contains(it) }
            PLYLogger.d("Calling user subscriptions with invalidateCache = $invalidateCache")
            // If we have a pending request start, use it
            if (pendingSubscriptionRequest != null) {
                PLYManager.getActiveSubscriptions(invalidateCache, pendingSubscriptionRequest)
            } else {
                Fenteno.userSubscriptions(invalidateCache)
            }
        }
    } catch (t: Throwable) {
        // On any failure, abandon the pending request before rethrowing.
        pendingSubscriptionRequest?.abandon()
        // Catching Throwable includes cancellation; it is rethrown, so cancellation still
        // propagates.
        throw t
    }
}
