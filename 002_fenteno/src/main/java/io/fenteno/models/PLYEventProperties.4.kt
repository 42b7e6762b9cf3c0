package io.fenteno.models

import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.network.PLYJsonProvider
import io.fenteno.views.toMap
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import org.json.JSONObject

@Serializable
data class PLYEventProperties(
    val sdkVersion: String,
    val eventName: String,
    val customEventProperties: Map<String, JsonElement>?,
    val eventCreatedAtMsOriginal: Long,
    val eventCreatedAtOriginal: String?,
    val eventCreatedAtMs: Long?,
    val eventCreatedAt: String?,
    val displayedPresentation: String?,
    internal val internalPresentationId: String?,
    val isFallbackPresentation: Boolean?,
    val presentationType: PLYPresentationType?,
    val placementId: String?,
    internal val internalPlacementId: String?,
    val audienceId: String?,
    internal val internalAudienceId: String?,
    val userId: String?,
    val anonymousUserId: String,
    val purchasablePlans: List<PLYEventPropertyPlan>?,
    val deeplinkIdentifier: String?,
    val sourceIdentifier: String?,
    val selectedPlan: String?,
    val orientation: String?,
    val previousSelectedPlan: String?,
    val selectedPresentation: String?,
    val previousSelectedPresentation: String?,
    val linkIdentifier: String?,
    val carousels: List<PLYEventPropertyCarousel>?,
    val language: String?,
    val device: String?,
    val osVersion: String,
    val type: String?,
    val errorMessage: String?,
    val cancellationReasonId: String?,
    val cancellationReason: String?,
    val plan: String?,
    val promoOffer: String?,
    val selectedProduct: String?,
    val planChangeType: String?,
    val runningSubscriptions: List<PLYEventPropertySubscription>?,
    val contentId: String?,
    val sessionId: String?,
    val sessionDuration: Long?,
    val sessionCount: Int?,
    val appInstalledAt: String?,
    val appInstalledAtMs: Long?,
    val screenDuration: Long?,
    val screenDisplayedAt: String?,
    val screenDisplayedAtMs: Long?,
    val abTestId: String?,
    internal val internalAbTestId: String?,
    val abTestVariantId: String?,
    internal val internalAbTestVariantId: String?,
    val paywallRequestDurationInMs: Long?,
    @SerialName("network_information")
    val networkInformation: Map<String, Long>?,
    @SerialName("paywall_display_time_in_ms")
    val paywallDisplayTimeInMs: Long?,
    @SerialName("paywall_rendering_time_in_ms")
    val paywallRenderingTimeInMs: Long?,
    @SerialName("method_to_display")
    val methodToDisplay: String?,
    @SerialName("selected_option_id")
    val selectedOptionId: String?,
    @SerialName("selected_options")
    val selectedOptions: List<String>?,
    @SerialName("displayed_options")
    val displayedOptions: List<String>?,
    @SerialName("is_sdk_started")
    val isSdkStarted: Boolean,
    @SerialName("sdk_start_error")
    val sdkStartError: String?,
    @SerialName("sdk_start_duration_in_ms")
    val sdkStartDurationInMs: Long?,
    @SerialName("campaign_id")
    val campaignId: String?,
    @SerialName("internal_campaign_id")
    internal val internalCampaignId: String?,
    @SerialName("flow_id")
    val flowId: String?,
    @SerialName("step_id")
    val flowStepId: String?,
    @SerialName("display_mode")
    val displayMode: String?,
    @SerialName("flow_version")
    val flowVersion: String?,
    @SerialName("from_action_id")
    val fromActionId: String?,
    @SerialName("from_step_id")
    val fromStepId: String?,
    @SerialName("flow_session_id")
    val flowSessionId: String?,
    @SerialName("web_checkout_provider")
    val webCheckoutProvider: String?,
    @SerialName("web_checkout_url")
    val webCheckoutUrl: String?,
    @SerialName("client_reference_id")
    val clientReferenceId: String?,
    @SerialName("redemption")
    @Serializable(with = RedemptionPropertiesSerializer::class)
    val redemption: PLYRedemptionProperties?,
    @SerialName("triggering_event_type")
    val triggeringEventType: String?,
    @SerialName("triggering_event_name")
    val triggeringEventName: String?
) {
    // Returns null when serialization fails.
    fun toMap(): Map<String, Any>? {
        return try {
            // The object passes through JSON text and is then parsed by org.json. As a result, the
            // map's keys are the serialized names, not the Kotlin property names.
            val json = PLYJsonProvider.json.encodeToString(PLYEventProperties.serializer(), this)
            val jsonObject = JSONObject(json)
            jsonObject.toMap()
        } catch (error: Throwable) {
            null
        }
    }

    // Returns null when serialization fails.
    fun toJson(): String? {
        return try {
            // This uses the same serializer and Json instance as toMap, so the string and the map
            // carry the same keys.
            return PLYJsonProvider.json.encodeToString(PLYEventProperties.serializer(), this)
        } catch (error: Throwable) {
            null
        }
    }
}
