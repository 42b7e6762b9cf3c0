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
class PLYEventProperties(
    @SerialName("sdk_version") val sdkVersion: String = "6.2.0",
    @SerialName("event_name") val eventName: String,
    @SerialName("custom_event_properties") val customEventProperties: Map<String, JsonElement>? = null,
    @SerialName("event_created_at_ms_original") val eventCreatedAtMsOriginal: Long = DateUtils.getCurrentTimestamp(),
    @SerialName("event_created_at_original") val eventCreatedAtOriginal: String? = null,
    @SerialName("event_created_at_ms") val eventCreatedAtMs: Long? = null,
    @SerialName("event_created_at") val eventCreatedAt: String? = null,
    @SerialName("displayed_presentation") val displayedPresentation: String? = null,
    @SerialName("internal_presentation_id") internal val internalPresentationId: String? = null,
    @SerialName("is_fallback_presentation") val isFallbackPresentation: Boolean? = null,
    @SerialName("presentation_type") val presentationType: PLYPresentationType? = null,
    @SerialName("placement_id") val placementId: String? = null,
    @SerialName("internal_placement_id") internal val internalPlacementId: String? = null,
    @SerialName("audience_id") val audienceId: String? = null,
    @SerialName("internal_audience_id") internal val internalAudienceId: String? = null,
    @SerialName("user_id") val userId: String? = if (PLYManager.privacyManager.disallowIdentification()) null else PLYManager.storage.vendorUserId,
    @SerialName("anonymous_user_id") val anonymousUserId: String = Fenteno.anonymousUserId,
    @SerialName("purchasable_plans") val purchasablePlans: List<PLYEventPropertyPlan>? = null,
    @SerialName("deeplink_identifier") val deeplinkIdentifier: String? = null,
    @SerialName("source_identifier") val sourceIdentifier: String? = null,
    @SerialName("selected_plan") val selectedPlan: String? = null,
    @SerialName("orientation") val orientation: String? = null,
    @SerialName("previous_selected_plan") val previousSelectedPlan: String? = null,
    @SerialName("selected_presentation") val selectedPresentation: String? = null,
    @SerialName("previous_selected_presentation") val previousSelectedPresentation: String? = null,
    @SerialName("link_identifier") val linkIdentifier: String? = null,
    @SerialName("carousels") val carousels: List<PLYEventPropertyCarousel>? = null,
    @SerialName("language") val language: String? = null,
    @SerialName("device") val device: String? = "%s %s".format(PLYManager.storage.deviceManufacturer, PLYManager.storage.deviceModel),
    @SerialName("os_version") val osVersion: String = PLYManager.storage.deviceVersion,
    @SerialName("type") val type: String? = PLYManager.safeContext?.let {
        // Device type is only computed when PLYManager.safeContext is available; without a
        // context, type stays null instead of failing.
        it.getDeviceType()
    },
    @SerialName("error_message") val errorMessage: String? = null,
    @SerialName("cancellation_reason_id") val cancellationReasonId: String? = null,
    @SerialName("cancellation_reason") val cancellationReason: String? = null,
    @SerialName("plan") val plan: String? = null,
    @SerialName("promo_offer") val promoOffer: String? = null,
    @SerialName("selected_product") val selectedProduct: String? = null,
    @SerialName("plan_change_type") val planChangeType: String? = null,
    @SerialName("running_subscriptions") val runningSubscriptions: List<PLYEventPropertySubscription>? = null,
    @SerialName("content_id") val contentId: String? = null,
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("session_duration") val sessionDuration: Long? = null,
    @SerialName("session_count") val sessionCount: Int? = null,
    @SerialName("app_installed_at") val appInstalledAt: String? = null,
    @SerialName("app_installed_at_ms") val appInstalledAtMs: Long? = null,
    @SerialName("screen_duration") val screenDuration: Long? = null,
    @SerialName("screen_displayed_at") val screenDisplayedAt: String? = null,
    @SerialName("screen_displayed_at_ms") val screenDisplayedAtMs: Long? = null,
    @SerialName("ab_test_id") val abTestId: String? = null,
    @SerialName("internal_ab_test_id") internal val internalAbTestId: String? = null,
    @SerialName("ab_test_variant_id") val abTestVariantId: String? = null,
    @SerialName("internal_ab_test_variant_id") internal val internalAbTestVariantId: String? = null,
    @SerialName("paywall_request_duration_in_ms") val paywallRequestDurationInMs: Long? = null,
    val networkInformation: Map<String, Long>? = null,
)
