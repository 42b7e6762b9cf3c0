package io.fenteno.managers

import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage

/**
 * Loads the stored user subscriptions into `PLYUserSubscriptionsStorage`.
 */
internal suspend fun loadStoredUserSubscriptions() {
    PLYUserSubscriptionsStorage.loadUserSubscriptions()
}
