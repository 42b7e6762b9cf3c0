package io.fenteno.storage.internal

import io.fenteno.storage.ActiveSubscriptionSessionFacts
import io.fenteno.storage.ExpiredSubscriptionSessionFacts
import io.fenteno.storage.PLYStorage
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptions

/**
 * Where the session keeps the facts derived from the user's subscriptions.
 */
internal interface SessionSubscriptionsStorage {
    fun updateActiveSubscriptions(facts: ActiveSubscriptionSessionFacts)
    fun updateExpiredSubscriptions(facts: ExpiredSubscriptionSessionFacts)
    var hasExpiredSubscription: Boolean
}

/**
 * What the storage classes need from the rest of the SDK, set by `PLYManager` when it starts, so
 * the storage layer doesn't reach into the managers itself. Each is null until then, and a
 * storage call made before simply skips that step.
 */
internal object StorageComponents {
    /** Re-attaches the plans and products that the persisted subscriptions were stripped of. */
    @Volatile
    var subscriptionsReshaper: (suspend (PLYUserSubscriptions) -> Unit)? = null

    /** The session store that keeps the subscription facts as built-in attributes. */
    @Volatile
    var sessionStorageProvider: (() -> SessionSubscriptionsStorage?)? = null

    /** The SDK's shared preferences storage (for the date of the last subscriptions call). */
    @Volatile
    var sharedStorageProvider: (() -> PLYStorage?)? = null
}
