/*
 * Refreshes products within the session's refetch cooldown, only when the store connects.
 */
package io.fenteno.managers

internal suspend fun refetchStoreProductsOnly(session: Int) {
    PLYProductsManager.withRefetchCooldown(session) {
        if (PLYStoreManager.ensureConnected()) {
            PLYProductsManager.refreshProducts()
        }
    }
}
