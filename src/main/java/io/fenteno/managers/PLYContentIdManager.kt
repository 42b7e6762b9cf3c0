package io.fenteno.managers

import io.fenteno.common.fentenoScope
import io.fenteno.storage.internal.JsonFileStorage
import io.fenteno.storage.internal.StorageJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Remembers the content id the app passed to a purchase, so the receipt sent for that purchase
 * (possibly much later, after the store reported it) still carries it. An id is kept first under
 * the store product id, then moved under the purchase token once the purchase is validated.
 * Kept in `content_ids.json`.
 */
internal object PLYContentIdManager {
    private const val FILE_NAME = "content_ids.json"

    /** The file's content: content ids by purchase token and by store product id. */
    @Serializable
    internal data class ContentIds(
        @SerialName("by_purchase_token") val byPurchaseToken: Map<String, String> = emptyMap(),
        @SerialName("by_store_product_id") val byStoreProductId: Map<String, String> = emptyMap(),
    )

    private val engine = JsonFileStorage(FILE_NAME, StorageJson.json, ContentIds.serializer(), fentenoScope)

    private val lock = Any()
    private val byPurchaseToken = mutableMapOf<String, String>()
    private val byStoreProductId = mutableMapOf<String, String>()

    /**
     * Reads the stored ids. Ids saved in memory before the file was read win over the file's.
     */
    suspend fun load() {
        val stored = engine.load(false) ?: return
        synchronized(lock) {
            stored.byPurchaseToken.forEach { (token, id) -> byPurchaseToken.putIfAbsent(token, id) }
            stored.byStoreProductId.forEach { (productId, id) -> byStoreProductId.putIfAbsent(productId, id) }
        }
    }

    fun getForPurchaseToken(purchaseToken: String): String? = synchronized(lock) { byPurchaseToken[purchaseToken] }

    fun getForStoreProductId(storeProductId: String): String? = synchronized(lock) { byStoreProductId[storeProductId] }

    fun saveForPurchaseToken(purchaseToken: String, contentId: String) {
        synchronized(lock) { byPurchaseToken[purchaseToken] = contentId }
        save()
    }

    fun saveForStoreProductId(storeProductId: String, contentId: String) {
        synchronized(lock) { byStoreProductId[storeProductId] = contentId }
        save()
    }

    /** Forgets the id kept under [storeProductId], once it has moved to the purchase token. */
    fun removeForProduct(storeProductId: String) {
        synchronized(lock) { byStoreProductId.remove(storeProductId) }
        save()
    }

    private fun save() {
        engine.save {
            synchronized(lock) { ContentIds(byPurchaseToken.toMap(), byStoreProductId.toMap()) }
        }
    }
}
