/*
 * Suspends the caller until the store's connect call reports back, connected or not.
 */
package io.fenteno.managers

import io.fenteno.billing.Store
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun ensureConnectedBlock(
    currentStore: Store
) = suspendCancellableCoroutine<Unit> { continuation ->
    currentStore.connect(EnsureConnectedCallback(continuation))
}
