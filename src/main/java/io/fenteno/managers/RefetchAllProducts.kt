package io.fenteno.managers

/**
 * Re-fetches product details from the store using the provided tracked storage index.
 */
internal suspend fun refetchAllProducts(trackedStorageIndex: Int) {
    // Passes the index through unchanged to the products manager.
    PLYProductsManager.refetchStoreProducts(trackedStorageIndex)
}
