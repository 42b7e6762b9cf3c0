/*
 * Replaces the locally stored subscriptions with those in a purchase response, after clearing
 * session storage. When the response is null or holds no purchases, it asks for the user's
 * subscriptions instead and stops.
 */
@file:JvmName("ReceiptEntitlementRefresherKt")

package io.fenteno.billing

import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.toExpiredSubscriptionData
import io.fenteno.models.toSubscriptionData
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import kotlinx.coroutines.CoroutineScope

/**
 * Refresh local entitlements from the given purchases, or fetch them from the server when none are given.
 */
suspend fun CoroutineScope.refreshEntitlementsFromReceipt(
    purchases: PLYPurchaseResponse?,
) {
    PLYSessionManager.clearStorage()

    // Empty lists count as no purchases here, the same as null lists.
    val activePurchases = purchases.takeIf {
        it?.subscriptions?.isNotEmpty() == true ||
            it?.nonConsumables?.isNotEmpty() == true ||
            it?.expiredSubscriptions?.isNotEmpty() == true
    }
        ?: run {
            Fenteno.userSubscriptions(true)
            // This return skips the storage writes below.
            return
        }

    val active = activePurchases.toSubscriptionData()

    // With no expired list, only the active subscriptions are written; otherwise the active and
    // expired ones are stored together.
    if (activePurchases.expiredSubscriptions == null) {
        PLYUserSubscriptionsStorage.setActiveSubscriptions(active)
    } else {
        PLYUserSubscriptionsStorage.setSubscriptions(
            active,
            activePurchases.toExpiredSubscriptionData(),
        )
    }
}
