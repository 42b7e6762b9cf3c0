package io.fenteno.models

import io.fenteno.common.getDeviceType
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYManager
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal class PLYEventProperties constructor(
    @SerialName("sdk_version") private val sdkVersion: String = "6.2.0",

    // Event Properties
    @SerialName("event_name") private val eventName: String,
    @SerialName("custom_event_properties") private val customEventProperties: Map<String, JsonElement>? = null,
    @SerialName("event_created_at_ms_original") private val eventCreatedAtMsOriginal: Long = DateUtils.getCurrentTimestamp(),
    @SerialName("event_created_at_original") private val eventCreatedAtOriginal: String? = null,
    @SerialName("event_created_at_ms") private val eventCreatedAtMs: Long? = null,
    @SerialName("event_created_at") private val eventCreatedAt: String? = null,

    // Paywall Properties
    @SerialName("displayed_presentation") private val displayedPresentation: String? = null,
    @SerialName("internal_presentation_id") private val internalPresentationId: String? = null,
    @SerialName("is_fallback_presentation") private val isFallbackPresentation: Boolean? = null,
    @SerialName("presentation_type") private val presentationType: PLYPresentationType? = null,
    @SerialName("placement_id") private val placementId: String? = null,
    @SerialName("internal_placement_id") private val internalPlacementId: String? = null,
    @SerialName("audience_id") private val audienceId: String? = null,
    @SerialName("internal_audience_id") private val internalAudienceId: String? = null,
    // The vendor user id is left out when identification is not allowed
    @SerialName("user_id") private val userId: String? = if (PLYManager.privacyManager.disallowIdentification()) null else
        PLYManager.storage.vendorUserId,
    @SerialName("anonymous_user_id") private val anonymousUserId: String = Fenteno.getAnonymousUserId(),
    @SerialName("purchasable_info") private val purchasablePlans: List<PLYEventPropertyPlan>? = null,
    @SerialName("deeplink_id") private val deeplinkIdentifier: String? = null,
    @SerialName("source_id") private val sourceIdentifier: String? = null,

    @SerialName("selected_plan") private val selectedPlan: String? = null,
    @SerialName("orientation") private val orientation: String? = null,
    @SerialName("previous_selected_plan") private val previousSelectedPlan: String? = null,
    @SerialName("selected_presentation") private val selectedPresentation: String? = null,
    @SerialName("previous_selected_presentation") private val previousSelectedPresentation: String? = null,
    @SerialName("link_id") private val linkIdentifier: String? = null,


    @SerialName("carousels") private val carousels: List<PLYEventPropertyCarousel>? = null,

    // Device Properties
    @SerialName("language") private val language: String? = null,
    @SerialName("device") private val device: String? = String.format(
        "%s %s",
        PLYManager.storage.deviceManufacturer,
        PLYManager.storage.deviceModel
    ),
    @SerialName("os_version") private val osVersion: String = PLYManager.storage.deviceVersion,
    @SerialName("type") private val type: String? = PLYManager.safeContext?.let { it.getDeviceType() },

    // Subscription Properties
    @SerialName("error_message") private val errorMessage: String? = null,
    @SerialName("cancellation_reason_id") private val cancellationReasonId: String? = null,
    @SerialName("cancellation_reason") private val cancellationReason: String? = null,
    @SerialName("plan") private val plan: String? = null,
    @SerialName("promo_offer") private val promoOffer: String? = null,
    @SerialName("selected_product") private val selectedProduct: String? = null,
    @SerialName("plan_change_type") private val planChangeType: String? = null,
    @SerialName("running_subscriptions") private val runningSubscriptions: List<PLYEventPropertySubscription>? = null,

    // Content Properties
    @SerialName("content_id") private val contentId: String? = null,


    // Session events properties
    @SerialName("session_id") private val sessionId: String? = null,
    @SerialName("session_duration") private val sessionDuration: Long? = null,
    @SerialName("session_count") private val sessionCount: Int? = null,
    @SerialName("app_installed_at") private val appInstalledAt: String? = null,
    @SerialName("app_installed_at_ms") private val appInstalledAtMs: Long? = null,

    // Screen events properties
    @SerialName("screen_duration") private val screenDuration: Long? = null,
    @SerialName("screen_displayed_at") private val screenDisplayedAt: String? = null,
    @SerialName("screen_displayed_at_ms") private val screenDisplayedAtMs: Long? = null,

    // A/B test properties
    @SerialName("ab_test_id") private val abTestId: String? = null,
    @SerialName("internal_ab_test_id") private val internalAbTestId: String? = null,
    @SerialName("ab_test_variant_id") private val abTestVariantId: String? = null,
    @SerialName("internal_ab_test_variant_id") private val internalAbTestVariantId: String? = null,

    // Paywall properties
    @SerialName("paywall_request_duration_in_ms") private val paywallRequestDurationInMs: Long? = null,
    @SerialName("network_information") private val networkInformation: Map<String, Long>? = null,
    @SerialName("paywall_display_time_in_ms") private val paywallDisplayTimeInMs: Long? = null,
    @SerialName("paywall_rendering_time_in_ms") private val paywallRenderingTimeInMs: Long? = null,

    @SerialName("method_to_display") private val methodToDisplay: String? = null,
    @SerialName("selected_option_id") private val selectedOptionId: String? = null,
    @SerialName("selected_options") private val selectedOptions: List<String>? = null,
    @SerialName("displayed_options") private val displayedOptions: List<String>? = null,
    // SDK start properties
    @SerialName("is_sdk_started") private val isSdkStarted: Boolean = false,
    @SerialName("sdk_start_error") private val sdkStartError: String? = null,
    @SerialName("sdk_start_duration_in_ms") private val sdkStartDurationInMs: Long? = null,

    // Workflow & Campaign properties
    @SerialName("campaign_id") private val campaignId: String? = null,
    @SerialName("internal_campaign_id") private val internalCampaignId: String? = null,
    @SerialName("flow_id") private val flowId: String? = null,
    @SerialName("flow_step_id") private val flowStepId: String? = null,
    @SerialName("display_mode") private val displayMode: String? = null,
    @SerialName("flow_version") private val flowVersion: String? = null,
    @SerialName("from_action_id") private val fromActionId: String? = null,
    @SerialName("from_step_id") private val fromStepId: String? = null,
    @SerialName("flow_session_id") private val flowSessionId: String? = null,

    // Web checkout properties
    @SerialName("web_checkout_provider") private val webCheckoutProvider: String? = null,
    @SerialName("web_checkout_url") private val webCheckoutUrl: String? = null,

    // External payment / redemption properties
    @SerialName("client_reference_id") private val clientReferenceId: String? = null,
    @SerialName("redemption") private val redemption: PLYRedemptionProperties? = null,

    // Triggering event properties
    @SerialName("triggering_event_type") private val triggeringEventType: String? = null,
    @SerialName("triggering_event_name") private val triggeringEventName: String? = null,
)
