package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The backend's answer about a receipt (verification, restore, synchronization, status poll,
 * web checkout, redemption): the [receipt], the user's [purchases] once it is validated, and for a
 * redemption the raw [purchaseContext] of the web purchase.
 *
 * JSON: `{"receipt": PLYReceipt, "purchases": PLYPurchaseResponse, "purchase_context": {…}}`.
 */
@Serializable
data class PLYReceiptResponse(
    @SerialName("receipt")
    val receipt: PLYReceipt? = null,
    @SerialName("purchases")
    val purchases: PLYPurchaseResponse? = null,
    @SerialName("purchase_context")
    val purchaseContext: JsonElement? = null,
)
