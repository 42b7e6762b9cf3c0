package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A purchase as the store reports it, sent to the backend to be validated. The store builds it
 * with the store ids and the token; the SDK then adds the prices and where the purchase came from
 * (content, presentation, placement, audience, A/B test, campaign, flow, trigger).
 * [shouldConsume] says whether the store consumes the purchase once it is validated; it stays on
 * the device.
 */
@Serializable
data class PLYPurchaseReceipt(
    @SerialName("product_id")
    val productId: String,
    @SerialName("purchase_token")
    val purchaseToken: String,
    @SerialName("base_plan_id")
    val basePlanId: String? = null,
    @SerialName("store_offer_id")
    val storeOfferId: String? = null,
    @SerialName("is_consumed")
    val isConsumed: Boolean = false,
    @SerialName("pricing_info")
    val pricingInfo: PricingInfo? = null,
    @SerialName("content_id")
    val contentId: String? = null,
    @SerialName("presentation_id")
    val presentationId: String? = null,
    @SerialName("presentation_vendor_id")
    val presentationVendorId: String? = null,
    @SerialName("audience_id")
    val audienceId: String? = null,
    @SerialName("ab_test_id")
    val abTestId: String? = null,
    @SerialName("ab_test_variant_id")
    val abTestVariantId: String? = null,
    @SerialName("campaign_id")
    val campaignId: String? = null,
    @SerialName("flow_id")
    val flowId: String? = null,
    @SerialName("flow_step_id")
    val flowStepId: String? = null,
    @SerialName("triggered_by")
    val triggeredBy: String? = null,
    @SerialName("trigger_slug")
    val triggerSlug: String? = null,
    @Transient
    val shouldConsume: Boolean = false,
)
