package io.fenteno.managers

/**
 * Refreshes the user subscriptions if needed.
 */
internal suspend fun fetchUserSubscriptionsIfNeededInBackground() {
    PLYProductsManager.fetchUserSubscriptionsIfNeeded()
}
