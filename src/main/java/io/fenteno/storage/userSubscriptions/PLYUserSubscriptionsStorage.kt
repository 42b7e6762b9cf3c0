package io.fenteno.storage.userSubscriptions

import io.fenteno.common.fentenoScope
import io.fenteno.ext.PLYEnvironment
import io.fenteno.internal.contracts.PortHolder
import io.fenteno.internal.util.DateUtils
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.storage.toActiveSessionFacts
import io.fenteno.storage.toExpiredSessionFacts
import io.fenteno.storage.internal.JsonFileStorage
import io.fenteno.storage.internal.StorageComponents
import io.fenteno.storage.internal.StorageJson

internal object PLYUserSubscriptionsStorage {
    private const val FILE_NAME = "user_subscriptions_storage.json"

    /**
     * Cap on the number of most-recent expired subscriptions persisted in the local cache
     * (active subscriptions are always kept in full).
     */
    internal const val MAX_PERSISTED_EXPIRED = 10

    private val engine = JsonFileStorage<PLYUserSubscriptions>(
        FILE_NAME,
        StorageJson.json,
        PLYUserSubscriptions.serializer(),
        fentenoScope,
    )

    private var userSubscriptions = PLYUserSubscriptions()
    private val lock = Any()

    /**
     * Bumped under [lock] on every in-memory mutation. [loadUserSubscriptions] captures it before its
     * async disk read and only overwrites in-memory state if it is unchanged at apply-time.
     */
    private var writeGeneration = 0

    suspend fun loadUserSubscriptions() {
        // The generation is read before the disk read starts, so any set or clear that runs while
        // the file is being read makes applyLoaded reject the stale file.
        val generation = currentGeneration()
        publishLoaded(engine.load(true), generation)
    }

    internal suspend fun publishLoaded(loaded: PLYUserSubscriptions?, generation: Int) {
        if (loaded == null) return
        deriveRetrievedFromNetwork(loaded)
        // persistedForm keeps at most MAX_PERSISTED_EXPIRED expired entries, so a file holding
        // exactly that many may have been cut. For example, 10 loaded gives true and 9 gives
        // false.
        loaded.expiredMayBeTruncated = loaded.expiredSubscriptions.size >= MAX_PERSISTED_EXPIRED
        StorageComponents.subscriptionsReshaper?.invoke(loaded)
        if (!applyLoaded(loaded, generation)) {
            PortHolder.loggerPort.internalLog("User subscriptions were cleared while the file was being read, discarding it")
            return
        }
        PortHolder.loggerPort.internalLog("User subscriptions loaded successfully")
    }

    // A file without the flag but with a cached history is treated as a complete backend fetch.
    private fun deriveRetrievedFromNetwork(loaded: PLYUserSubscriptions) {
        // An explicit true or false in the file is kept as is; only a missing flag is inferred.
        if (loaded.allSubscriptionsRetrievedFromNetwork == null &&
            (loaded.activeSubscriptions.isNotEmpty() || loaded.expiredSubscriptions.isNotEmpty())
        ) {
            loaded.allSubscriptionsRetrievedFromNetwork = true
        }
    }

    internal fun currentGeneration(): Int = synchronized(lock) {
        writeGeneration
    }

    /** Applies [loaded] only if no in-memory mutation happened since [generation] was captured. */
    internal fun applyLoaded(loaded: PLYUserSubscriptions, generation: Int): Boolean = synchronized(lock) {
        // Loaded state replaces the whole in-memory object, so it is applied only if nothing was
        // mutated since the generation was captured.
        if (writeGeneration != generation) {
            false
        } else {
            userSubscriptions = loaded
            true
        }
    }

    fun close() {
    }

    fun getActiveSubscriptions(): List<PLYSubscriptionData> = synchronized(lock) {
        // toList returns a snapshot, so callers never observe later mutations made under the lock.
        userSubscriptions.activeSubscriptions.toList()
    }

    fun getExpiredSubscriptions(): List<PLYSubscriptionData> = synchronized(lock) {
        userSubscriptions.expiredSubscriptions.toList()
    }

    /** Whether this cache holds a subscription history from a full backend fetch. */
    fun allSubscriptionsRetrievedFromNetwork(): Boolean = synchronized(lock) {
        // A missing flag counts as false.
        userSubscriptions.allSubscriptionsRetrievedFromNetwork == true
    }

    fun setSubscriptions(activeSubscriptions: List<PLYSubscriptionData>, expiredSubscriptions: List<PLYSubscriptionData>) {
        synchronized(lock) {
            replaceActive(activeSubscriptions)
            userSubscriptions.expiredSubscriptions.clear()
            userSubscriptions.expiredSubscriptions.addAll(expiredSubscriptions)
            userSubscriptions.expiredMayBeTruncated = false // fresh full set from the backend
            userSubscriptions.allSubscriptionsRetrievedFromNetwork = true
            // The generation is bumped before saving so a concurrent load cannot overwrite this
            // fresh backend set.
            writeGeneration++
            StorageComponents.sessionStorageProvider?.let { provider ->
                val sessionStorage = provider()
                sessionStorage?.updateExpiredSubscriptions(expiredSubscriptions.toExpiredSessionFacts())
                sessionStorage?.hasExpiredSubscription = expiredSubscriptions.isNotEmpty()
            }
            save()
            refreshSubscriptionCacheDate()
        }
    }

    /**
     * Refreshes the session's hasExpiredSubscription fact from the in-memory expired history.
     */
    fun refreshHasExpiredSubscription() {
        synchronized(lock) {
            StorageComponents.sessionStorageProvider?.let { it()?.hasExpiredSubscription = userSubscriptions.expiredSubscriptions.isNotEmpty() }
        }
    }

    fun setActiveSubscriptions(subscriptions: List<PLYSubscriptionData>) {
        synchronized(lock) {
            replaceActive(subscriptions)
            // An active-only update never claims a full fetch: it turns a missing flag into false
            // but keeps an earlier true.
            userSubscriptions.allSubscriptionsRetrievedFromNetwork = userSubscriptions.allSubscriptionsRetrievedFromNetwork ?: false
            writeGeneration++
            save()
            refreshSubscriptionCacheDate()
        }
    }

    fun clear() {
        synchronized(lock) {
            userSubscriptions.activeSubscriptions.clear()
            userSubscriptions.expiredSubscriptions.clear()
            userSubscriptions.expiredMayBeTruncated = false
            userSubscriptions.allSubscriptionsRetrievedFromNetwork = false
            writeGeneration++ // invalidate any in-flight disk load so it can't repopulate a cleared state
            StorageComponents.sharedStorageProvider?.let { it()?.lastCallSubscription = null }
            save()
        }
    }

    private fun replaceActive(subscriptions: List<PLYSubscriptionData>) {
        userSubscriptions.activeSubscriptions.clear()
        userSubscriptions.activeSubscriptions.addAll(subscriptions)
        StorageComponents.sessionStorageProvider?.let { it()?.updateActiveSubscriptions(subscriptions.toActiveSessionFacts()) }
    }

    private fun refreshSubscriptionCacheDate() {
        StorageComponents.sharedStorageProvider?.let { it()?.lastCallSubscription = DateUtils.getCurrentDate() }
    }

    private fun save() {
        // The persisted form is built under the lock when the engine asks for the content to write.
        engine.save { synchronized(lock) { persistedForm(userSubscriptions) } }
    }

    /**
     * The form actually written to disk: all active subscriptions plus only the
     * [MAX_PERSISTED_EXPIRED] most-recent expired ones, each stripped of its product catalog.
     */
    internal fun persistedForm(subscriptions: PLYUserSubscriptions): PLYUserSubscriptions {
        val recentExpired = subscriptions.expiredSubscriptions
            .sortedByDescending { it.data.nextRenewalAt ?: it.data.purchasedAt }
            .take(MAX_PERSISTED_EXPIRED)
            .mapTo(mutableListOf(), ::withoutCatalog)
        // expiredMayBeTruncated is not written; it is recomputed from the entry count on load.
        return PLYUserSubscriptions(
            expiredSubscriptions = recentExpired,
            activeSubscriptions = subscriptions.activeSubscriptions.mapTo(mutableListOf(), ::withoutCatalog),
            allSubscriptionsRetrievedFromNetwork = subscriptions.allSubscriptionsRetrievedFromNetwork,
        )
    }

    // Copy with `data` copied unchanged and the product's catalog list emptied.
    private fun withoutCatalog(subscription: PLYSubscriptionData): PLYSubscriptionData =
        subscription.copy(data = subscription.data.copy(), product = subscription.product.copy(offers = emptyList()))

    /**
     * True when the loaded expired history has reached [MAX_PERSISTED_EXPIRED] and may be a truncated copy
     * of a larger history.
     */
    internal fun expiredSubscriptionsMayBeTruncated(): Boolean = synchronized(lock) {
        userSubscriptions.expiredMayBeTruncated
    }

    /**
     * Whether the in-memory subscription history contains a sandbox-environment subscription (active OR
     * expired).
     */
    internal fun hasSandboxSubscription(): Boolean = synchronized(lock) {
        (userSubscriptions.activeSubscriptions + userSubscriptions.expiredSubscriptions)
            .any { it.data.environment == PLYEnvironment.SANDBOX }
    }
}
