/*
 * Configures, then fetches products only if none are held and the store connects.
 */
package io.fenteno.managers

internal suspend fun refetchStoreProducts() {
    PLYManager.configure()

    if (PLYProductsManager.hasStoreProducts()) {
        return
    }

    if (PLYStoreManager.ensureConnected()) {
        PLYProductsManager.fetchProducts(false)
    }
}
