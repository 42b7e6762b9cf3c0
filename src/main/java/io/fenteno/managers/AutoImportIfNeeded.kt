/*
 * Decides whether to auto-import existing store purchases and, if so, starts a purchase
 * synchronization. Guards check the configuration, a stored done flag, a retry count and the time
 * since the last try. The attempt is recorded before syncing, and a successful sync marks the
 * import done and clears both handlers.
 */
package io.fenteno.managers

import io.fenteno.ext.PLYLogger
import io.fenteno.internal.util.DateUtils

/**
 * Triggers the auto-import flow when `autoImport = true` in configuration and the import has not
 * been done yet, respecting the configured retry count and retry time threshold.
 */
internal suspend fun autoImportIfNeeded(nonConsumablesTokens: List<String>) {
    if (!PLYManager.configuration.autoImport) return
    if (PLYManager.storage.autoImportDone) return
    // The check is strictly greater-than, so with a limit of 2 the counts 0, 1 and 2 still pass.
    if (PLYManager.storage.autoImportRetryCount > PLYManager.configuration.autoImportRetryCount) return

    PLYManager.storage.autoImportRetryDate?.let {
        val lastTryElapsedTime = DateUtils.toEpoch(it)?.let(DateUtils::intervalInSecondsSinceNow)
        // A date that cannot be converted gives null, which lets the attempt go ahead.
        if (lastTryElapsedTime != null && lastTryElapsedTime < PLYManager.configuration.autoImportRetryTimeThreshold) {
            return
        }
    }

    val subToken = PLYStoreManager.getSubscriptionsPurchasesToken()
    val currentASToken = subToken + nonConsumablesTokens
    // With no tokens there is nothing to import, so the done flag is set and later calls stop at
    // the second guard.
    if (currentASToken.isEmpty()) {
        PLYLogger.d("Auto import cancel since user is not a subscriber")
        PLYManager.storage.autoImportDone = true
        return
    }

    PLYManager.storage.autoImportRetryCount += 1
    PLYManager.storage.autoImportRetryDate = DateUtils.getCurrentDate()

    PLYStoreManager.synchronizeResultHandler = {
        PLYManager.storage.autoImportDone = true
        PLYStoreManager.synchronizeResultHandler = null
        PLYStoreManager.synchronizeErrorHandler = null
    }
    PLYStoreManager.synchronizeErrorHandler = { PLYProductsManager.autoImportError(it) }

    PLYLogger.d("Start auto import of user subscriptions")
    PLYStoreManager.synchronizePurchases(true) { error ->
        error?.let { PLYProductsManager.autoImportError(it) }
    }
}
