/*
 * Queries the store for subscriptions, then non-consumables, then consumables, skipping any empty
 * list, and hands every product found to PLYProductsManager. A cancellation of the caller is
 * rethrown unchanged. Any other failure is logged and reported as a StoreProductFetchFailed event,
 * and the products are not updated.
 */
package io.fenteno.managers

import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.StoreProduct
import io.fenteno.models.PLYPlan
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal suspend fun CoroutineScope.getProductsFromStore(
    subscriptions: List<PLYPlan>,
    nonConsumables: List<PLYPlan>,
    consumables: List<PLYPlan>,
) {
    PLYLogger.d("Fetching products from store...")
    val start = System.currentTimeMillis()
    val products = mutableListOf<StoreProduct>()

    try {
        if (subscriptions.isNotEmpty()) {
            products.addAll(PLYStoreManager.getSubscriptions(subscriptions))
        }
        if (nonConsumables.isNotEmpty()) {
            products.addAll(PLYStoreManager.getNonConsumables(nonConsumables))
        }
        if (consumables.isNotEmpty()) {
            products.addAll(PLYStoreManager.getConsumables(consumables))
        }

        PLYLogger.d("Found in store : ${products.map { "\n${it.productId()}${it.basePlanId()?.let { bp -> "($bp)" } ?: ""}" }}")
        PLYProductsManager.updateProducts(products)
        PLYLogger.internalLog("getProductsFromStore duration: ${System.currentTimeMillis() - start}ms")
    } catch (e: CancellationException) {
        // The caller was cancelled: that is no store failure.
        throw e
    } catch (e: Throwable) {
        PLYLogger.e("Unable to retrieve products from store : ${e.message}", e)
        PLYEventManager.newEvent(PLYEvent.StoreProductFetchFailed(e.message))
        // Cancels the receiving scope rather than rethrowing, so its other coroutines stop too,
        // with the store error kept as the cause.
        cancel(CancellationException("Unable to connect to store", e))
    }
}
