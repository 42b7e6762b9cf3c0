package io.fenteno.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * What a web redemption was about, as sent in an event's `redemption` (REDEMPTION_CONSUMED and
 * REDEMPTION_FAILED): the redemption token, the backend's error code when it failed, the receipt
 * it produced, the plans it granted and the purchase context saved for it.
 */
@ConsistentCopyVisibility
data class RedemptionProperties internal constructor(
    val token: String? = null,
    val code: String? = null,
    val receiptId: String? = null,
    val planVendorIds: List<String>? = null,
    internal val purchaseContext: RedemptionPurchaseContext? = null,
) {
    internal companion object {
        /**
         * The properties of a redemption whose receipt was validated: the receipt id and the plans
         * of every subscription and non-consumable granted. The token is added by the caller.
         */
        fun from(
            receipt: PLYReceipt,
            redeemedPurchases: PLYPurchaseResponse?,
            purchaseContext: RedemptionPurchaseContext?,
        ): RedemptionProperties = RedemptionProperties(
            receiptId = receipt.id,
            planVendorIds = redeemedPurchases?.let { purchases ->
                purchases.subscriptions.map { it.planVendorId } + purchases.nonConsumables.map { it.planVendorId }
            }?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() },
            purchaseContext = purchaseContext,
        )
    }
}

/**
 * Writes [RedemptionProperties] as a JSON object with snake_case keys that leaves out what is
 * missing, whatever the settings of the Json instance: the same properties go to the backend
 * through the network Json and to the event queue's storage through the default one, and are
 * read back from both.
 */
internal object RedemptionPropertiesSerializer : KSerializer<RedemptionProperties> {
    private const val TOKEN = "token"
    private const val CODE = "code"
    private const val RECEIPT_ID = "receipt_id"
    private const val PLAN_VENDOR_IDS = "plan_vendor_ids"
    private const val PURCHASE_CONTEXT = "purchase_context"

    private val planVendorIdsSerializer = ListSerializer(String.serializer())

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("io.fenteno.models.RedemptionProperties") {
        element<String?>(TOKEN, isOptional = true)
        element<String?>(CODE, isOptional = true)
        element<String?>(RECEIPT_ID, isOptional = true)
        element<List<String>?>(PLAN_VENDOR_IDS, isOptional = true)
        element(PURCHASE_CONTEXT, RedemptionPurchaseContext.serializer().descriptor, isOptional = true)
    }

    override fun serialize(encoder: Encoder, value: RedemptionProperties) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("RedemptionProperties can only be written as JSON")
        val json = jsonEncoder.json
        jsonEncoder.encodeJsonElement(
            buildJsonObject {
                value.token?.let { put(TOKEN, it) }
                value.code?.let { put(CODE, it) }
                value.receiptId?.let { put(RECEIPT_ID, it) }
                value.planVendorIds?.let { put(PLAN_VENDOR_IDS, json.encodeToJsonElement(planVendorIdsSerializer, it)) }
                value.purchaseContext?.let {
                    put(PURCHASE_CONTEXT, json.encodeToJsonElement(RedemptionPurchaseContext.serializer(), it))
                }
            }
        )
    }

    override fun deserialize(decoder: Decoder): RedemptionProperties {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("RedemptionProperties can only be read from JSON")
        val json = jsonDecoder.json
        val obj = jsonDecoder.decodeJsonElement() as? JsonObject
            ?: throw SerializationException("RedemptionProperties must be a JSON object")

        fun string(key: String): String? = obj[key]?.takeIf { it !is JsonNull }?.jsonPrimitive?.contentOrNull

        return RedemptionProperties(
            token = string(TOKEN),
            code = string(CODE),
            receiptId = string(RECEIPT_ID),
            planVendorIds = obj[PLAN_VENDOR_IDS]?.takeIf { it !is JsonNull }
                ?.let { json.decodeFromJsonElement(planVendorIdsSerializer, it) },
            purchaseContext = obj[PURCHASE_CONTEXT]?.takeIf { it !is JsonNull }
                ?.let { json.decodeFromJsonElement(RedemptionPurchaseContext.serializer(), it) },
        )
    }
}
