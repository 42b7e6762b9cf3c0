package io.fenteno.managers

/**
 * Re-fetches product details from the store within the given refetch session.
 */
internal suspend fun refetchAllProducts(session: Int) {
    // Passes the session through unchanged to the products manager.
    PLYProductsManager.refetchStoreProducts(session)
}
