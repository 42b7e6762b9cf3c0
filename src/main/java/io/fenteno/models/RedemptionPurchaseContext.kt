package io.fenteno.models

import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.network.PLYJsonProvider
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The purchase context of a web redemption as the redemption events report it: which screen,
 * placement, audience, A/B test, campaign and flow step led to the purchase made on the web. Built
 * from the context saved when the backend confirmed the redemption.
 */
@Serializable
internal data class RedemptionPurchaseContext(
    @SerialName("presentation_id")
    val presentationId: String? = null,
    @SerialName("placement_id")
    val placementId: String? = null,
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
    @SerialName("step_id")
    val stepId: String? = null,
    @SerialName("content_id")
    val contentId: String? = null,
) {
    companion object {
        /**
         * The event form of a saved [PLYPurchaseContext]: its JSON read with the keys above,
         * anything else in it ignored. Null when nothing was saved (no context in the answer, or
         * saving it failed) or when the saved context is not such an object.
         */
        fun from(context: PLYPurchaseContext?): RedemptionPurchaseContext? = context?.let {
            try {
                PLYJsonProvider.json.decodeFromJsonElement(serializer(), it.json)
            } catch (e: IllegalArgumentException) {
                // Also a SerializationException: a context that is not an object of these keys.
                PLYLogger.internalLog("[Redemption] unreadable purchase context; reporting none.", e, LogLevel.WARN)
                null
            }
        }
    }
}
