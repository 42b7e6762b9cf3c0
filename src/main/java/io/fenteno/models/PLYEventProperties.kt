/*
 * Builds the property set attached to SDK events and turns it into JSON text or a plain map.
 * toCustomEventProperties converts a caller's free-form map into JsonElement values, ready to be
 * stored in customEventProperties. Each PLYEventProperties takes its device, user and timing
 * defaults from PLYManager and Fenteno when it is constructed. toJson and toMap then encode it
 * through the shared Json instance of PLYJsonProvider. equals and hashCode are written out by hand
 * over the same full list of constructor properties, so a property added to the class is ignored
 * by both until it is listed in each.
 */
package io.fenteno.models

import io.fenteno.common.getDeviceType
import io.fenteno.common.mapJsonValue
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYManager
import io.fenteno.network.PLYJsonProvider
import io.fenteno.views.toMap
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import org.json.JSONObject

/**
 * Converts custom event properties to JSON values.
 *
 * Returns `null` when the map is empty or no property remains. A value that cannot be
 * expressed as JSON is dropped with a warning; the remaining properties are kept.
 */
fun Map<String, Any?>.toCustomEventProperties(): Map<String, JsonElement>? {
    // An empty input returns null at once rather than an empty map, which matches the result when
    // every entry is dropped further down.
    if (this.isEmpty()) return null
    // mapNotNull keeps only the pairs built below; an entry whose lambda yields null disappears
    // here, and the surviving pairs are collected back into a map.
    return this.mapNotNull { entry ->
        val jsonValue = entry.mapJsonValue()
        // mapJsonValue receives the whole entry, and a null result is split below by whether the
        // original value itself was null, so that only real conversion failures are reported.
        if (jsonValue != null) {
            // The key is used exactly as the caller gave it; unlike the class's own properties,
            // custom keys get no snake_case serial name.
            entry.key to jsonValue
        } else if (entry.value != null) {
            // The warning names the key and the runtime class of the value, so a property holding
            // an unsupported object is reported by that object's simple class name.
            PLYLogger.w(
                "Custom event property \"${entry.key}\" was dropped: a value of type " +
                    "${entry.value?.javaClass?.simpleName} cannot be sent as JSON."
            )
            null
        } else {
            // A null value whose conversion also gave null is dropped without a warning; if every
            // entry ends up here, takeIf turns the resulting empty map into null.
            null
        }
    }.toMap().takeIf { it.isNotEmpty() }
}

/**
 * Details recorded with an SDK event, sent to the backend with snake_case names and handed to the
 * event listener. Properties left at null are not serialized; the ones marked [EncodeDefault]
 * (SDK version, creation time, user ids, device) are always written, so that a stored event
 * keeps them as they were when it was made instead of taking the values of the moment it is read
 * back.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class PLYEventProperties(
    @EncodeDefault
    @SerialName("sdk_version") val sdkVersion: String = Fenteno.sdkVersion,
    // Event Properties
    @SerialName("event_name") val eventName: String,
    @SerialName("custom_event_properties") val customEventProperties: Map<String, JsonElement>? = null,
    @EncodeDefault
    @SerialName("event_created_at_ms_original") val eventCreatedAtMsOriginal: Long = DateUtils.getCurrentTimestamp(),
    @SerialName("event_created_at_original") val eventCreatedAtOriginal: String? = null,
    @SerialName("event_created_at_ms") val eventCreatedAtMs: Long? = null,
    @SerialName("event_created_at") val eventCreatedAt: String? = null,
    // Paywall Properties
    @SerialName("displayed_presentation") val displayedPresentation: String? = null,
    @SerialName("internal_presentation_id") internal val internalPresentationId: String? = null,
    @SerialName("is_fallback_presentation") val isFallbackPresentation: Boolean? = null,
    @SerialName("presentation_type") val presentationType: PLYPresentationType? = null,
    @SerialName("placement_id") val placementId: String? = null,
    @SerialName("internal_placement_id") internal val internalPlacementId: String? = null,
    @SerialName("audience_id") val audienceId: String? = null,
    @SerialName("internal_audience_id") internal val internalAudienceId: String? = null,
    // The vendor user id is only attached when the privacy settings allow identification
    @EncodeDefault
    @SerialName("user_id") val userId: String? = if (PLYManager.privacyManager.disallowIdentification()) null else PLYManager.storage.vendorUserId,
    @EncodeDefault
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
    // Device Properties
    @SerialName("language") val language: String? = null,
    @EncodeDefault
    @SerialName("device") val device: String? = "%s %s".format(PLYManager.storage.deviceManufacturer, PLYManager.storage.deviceModel),
    @EncodeDefault
    @SerialName("os_version") val osVersion: String = PLYManager.storage.deviceVersion,
    @EncodeDefault
    @SerialName("type") val type: String? = PLYManager.safeContext?.let {
        // The device type is computed only when PLYManager has a context; without one, this
        // property stays null.
        it.getDeviceType()
    },
    // Subscription Properties
    @SerialName("error_message") val errorMessage: String? = null,
    @SerialName("cancellation_reason_id") val cancellationReasonId: String? = null,
    @SerialName("cancellation_reason") val cancellationReason: String? = null,
    @SerialName("plan") val plan: String? = null,
    @SerialName("promo_offer") val promoOffer: String? = null,
    @SerialName("selected_product") val selectedProduct: String? = null,
    @SerialName("plan_change_type") val planChangeType: String? = null,
    @SerialName("running_subscriptions") val runningSubscriptions: List<PLYEventPropertySubscription>? = null,
    // Content Properties
    @SerialName("content_id") val contentId: String? = null,
    // Session events properties
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("session_duration") val sessionDuration: Long? = null,
    @SerialName("session_count") val sessionCount: Int? = null,
    @SerialName("app_installed_at") val appInstalledAt: String? = null,
    @SerialName("app_installed_at_ms") val appInstalledAtMs: Long? = null,
    // Screen events properties
    @SerialName("screen_duration") val screenDuration: Long? = null,
    @SerialName("screen_displayed_at") val screenDisplayedAt: String? = null,
    @SerialName("screen_displayed_at_ms") val screenDisplayedAtMs: Long? = null,
    // A/B test properties
    @SerialName("ab_test_id") val abTestId: String? = null,
    @SerialName("internal_ab_test_id") internal val internalAbTestId: String? = null,
    @SerialName("ab_test_variant_id") val abTestVariantId: String? = null,
    @SerialName("internal_ab_test_variant_id") internal val internalAbTestVariantId: String? = null,
    // Paywall properties
    @SerialName("paywall_request_duration_in_ms") val paywallRequestDurationInMs: Long? = null,
    @SerialName("network_information")
    val networkInformation: Map<String, Long>? = null,
    @SerialName("paywall_display_time_in_ms")
    val paywallDisplayTimeInMs: Long? = null,
    @SerialName("paywall_rendering_time_in_ms")
    val paywallRenderingTimeInMs: Long? = null,
    @SerialName("method_to_display")
    val methodToDisplay: String? = null,
    @SerialName("selected_option_id")
    val selectedOptionId: String? = null,
    @SerialName("selected_options")
    val selectedOptions: List<String>? = null,
    @SerialName("displayed_options")
    val displayedOptions: List<String>? = null,
    // SDK start properties
    @EncodeDefault
    @SerialName("is_sdk_started")
    val isSdkStarted: Boolean = false,
    @SerialName("sdk_start_error")
    val sdkStartError: String? = null,
    @SerialName("sdk_start_duration_in_ms")
    val sdkStartDurationInMs: Long? = null,
    // Workflow & Campaign properties
    @SerialName("campaign_id")
    val campaignId: String? = null,
    @SerialName("internal_campaign_id")
    internal val internalCampaignId: String? = null,
    @SerialName("flow_id")
    val flowId: String? = null,
    @SerialName("step_id")
    val flowStepId: String? = null,
    @SerialName("display_mode")
    val displayMode: String? = null,
    @SerialName("flow_version")
    val flowVersion: String? = null,
    @SerialName("from_action_id")
    val fromActionId: String? = null,
    @SerialName("from_step_id")
    val fromStepId: String? = null,
    @SerialName("flow_session_id")
    val flowSessionId: String? = null,
    // Web checkout properties
    @SerialName("web_checkout_provider")
    val webCheckoutProvider: String? = null,
    @SerialName("web_checkout_url")
    val webCheckoutUrl: String? = null,
    // External payment / redemption properties
    @SerialName("client_reference_id")
    val clientReferenceId: String? = null,
    @SerialName("redemption")
    @Serializable(with = RedemptionPropertiesSerializer::class)
    val redemption: RedemptionProperties? = null,
    // Triggering event properties
    @SerialName("triggering_event_type")
    val triggeringEventType: String? = null,
    @SerialName("triggering_event_name")
    val triggeringEventName: String? = null
) {
    // Returns null when serialization fails.
    fun toMap(): Map<String, Any>? {
        // Encodes with the same serializer as toJson, so the RedemptionPropertiesSerializer and
        // the EncodeDefault markers apply here too, then rebuilds the result as a map.
        return try {
            val json = PLYJsonProvider.json.encodeToString(PLYEventProperties.serializer(), this)
            // Reparsing the encoded string with org.json lets the imported JSONObject toMap
            // extension produce the map, whose keys are the snake_case serial names, not the
            // Kotlin property names.
            val jsonObject = JSONObject(json)
            jsonObject.toMap()
        } catch (error: Throwable) {
            // A failure in encoding, parsing or the map conversion collapses to the same null, so
            // a caller cannot tell which step failed.
            null
        }
    }

    // Returns null when serialization fails.
    fun toJson(): String? {
        return try {
            // Naming the generated serializer explicitly makes the SerialName, EncodeDefault and
            // custom redemption serializer settings decide the output text.
            PLYJsonProvider.json.encodeToString(PLYEventProperties.serializer(), this)
        } catch (error: Throwable) {
            // The error is swallowed without logging, unlike in toCustomEventProperties, so a null
            // here leaves no trace in the logs.
            null
        }
    }

    // Folds every constructor property in declaration order with the multiply-by-31 scheme, and a
    // nullable property contributes 0 when null. Int arithmetic wraps on overflow, which only
    // affects how hash values spread. It must list the same properties as equals.
    override fun hashCode(): Int {
        // Example: with a sdkVersion hash of 7 and an eventName hash of 3, result becomes 31 * 7 +
        // 3 = 220. The next step gives 31 * 220 = 6820, plus the customEventProperties hash, or
        // plus 0 when it is null.
        var result = sdkVersion.hashCode()
        result = 31 * result + eventName.hashCode()
        // A map hashes by its entries, not their insertion order, so two events with the same
        // custom properties hash alike.
        result = 31 * result + (customEventProperties?.hashCode() ?: 0)
        // The creation timestamp is defaulted at construction and is part of the hash, so two
        // otherwise identical events made a millisecond apart hash and compare as different.
        result = 31 * result + eventCreatedAtMsOriginal.hashCode()
        result = 31 * result + (eventCreatedAtOriginal?.hashCode() ?: 0)
        result = 31 * result + (eventCreatedAtMs?.hashCode() ?: 0)
        result = 31 * result + (eventCreatedAt?.hashCode() ?: 0)
        result = 31 * result + (displayedPresentation?.hashCode() ?: 0)
        result = 31 * result + (internalPresentationId?.hashCode() ?: 0)
        result = 31 * result + (isFallbackPresentation?.hashCode() ?: 0)
        result = 31 * result + (presentationType?.hashCode() ?: 0)
        result = 31 * result + (placementId?.hashCode() ?: 0)
        result = 31 * result + (internalPlacementId?.hashCode() ?: 0)
        result = 31 * result + (audienceId?.hashCode() ?: 0)
        result = 31 * result + (internalAudienceId?.hashCode() ?: 0)
        // userId is fixed by the privacy setting when the object is built, so the same event built
        // before and after identification was disallowed compares unequal.
        result = 31 * result + (userId?.hashCode() ?: 0)
        // anonymousUserId, osVersion and isSdkStarted cannot be null, so they are hashed directly
        // without the 0 fallback.
        result = 31 * result + anonymousUserId.hashCode()
        // A list hash depends on element order, so the same plans listed in another order give a
        // different hash.
        result = 31 * result + (purchasablePlans?.hashCode() ?: 0)
        result = 31 * result + (deeplinkIdentifier?.hashCode() ?: 0)
        result = 31 * result + (sourceIdentifier?.hashCode() ?: 0)
        result = 31 * result + (selectedPlan?.hashCode() ?: 0)
        result = 31 * result + (orientation?.hashCode() ?: 0)
        result = 31 * result + (previousSelectedPlan?.hashCode() ?: 0)
        result = 31 * result + (selectedPresentation?.hashCode() ?: 0)
        result = 31 * result + (previousSelectedPresentation?.hashCode() ?: 0)
        result = 31 * result + (linkIdentifier?.hashCode() ?: 0)
        result = 31 * result + (carousels?.hashCode() ?: 0)
        result = 31 * result + (language?.hashCode() ?: 0)
        // device is the manufacturer and model joined by one space, so a manufacturer "A" and a
        // model "B" give "A B".
        result = 31 * result + (device?.hashCode() ?: 0)
        result = 31 * result + osVersion.hashCode()
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (errorMessage?.hashCode() ?: 0)
        result = 31 * result + (cancellationReasonId?.hashCode() ?: 0)
        result = 31 * result + (cancellationReason?.hashCode() ?: 0)
        result = 31 * result + (plan?.hashCode() ?: 0)
        result = 31 * result + (promoOffer?.hashCode() ?: 0)
        result = 31 * result + (selectedProduct?.hashCode() ?: 0)
        result = 31 * result + (planChangeType?.hashCode() ?: 0)
        result = 31 * result + (runningSubscriptions?.hashCode() ?: 0)
        result = 31 * result + (contentId?.hashCode() ?: 0)
        result = 31 * result + (sessionId?.hashCode() ?: 0)
        result = 31 * result + (sessionDuration?.hashCode() ?: 0)
        result = 31 * result + (sessionCount?.hashCode() ?: 0)
        result = 31 * result + (appInstalledAt?.hashCode() ?: 0)
        result = 31 * result + (appInstalledAtMs?.hashCode() ?: 0)
        result = 31 * result + (screenDuration?.hashCode() ?: 0)
        result = 31 * result + (screenDisplayedAt?.hashCode() ?: 0)
        result = 31 * result + (screenDisplayedAtMs?.hashCode() ?: 0)
        result = 31 * result + (abTestId?.hashCode() ?: 0)
        result = 31 * result + (internalAbTestId?.hashCode() ?: 0)
        result = 31 * result + (abTestVariantId?.hashCode() ?: 0)
        result = 31 * result + (internalAbTestVariantId?.hashCode() ?: 0)
        result = 31 * result + (paywallRequestDurationInMs?.hashCode() ?: 0)
        // networkInformation, like the other maps, hashes by content regardless of entry order.
        result = 31 * result + (networkInformation?.hashCode() ?: 0)
        result = 31 * result + (paywallDisplayTimeInMs?.hashCode() ?: 0)
        result = 31 * result + (paywallRenderingTimeInMs?.hashCode() ?: 0)
        result = 31 * result + (methodToDisplay?.hashCode() ?: 0)
        result = 31 * result + (selectedOptionId?.hashCode() ?: 0)
        result = 31 * result + (selectedOptions?.hashCode() ?: 0)
        result = 31 * result + (displayedOptions?.hashCode() ?: 0)
        result = 31 * result + isSdkStarted.hashCode()
        result = 31 * result + (sdkStartError?.hashCode() ?: 0)
        result = 31 * result + (sdkStartDurationInMs?.hashCode() ?: 0)
        result = 31 * result + (campaignId?.hashCode() ?: 0)
        result = 31 * result + (internalCampaignId?.hashCode() ?: 0)
        result = 31 * result + (flowId?.hashCode() ?: 0)
        result = 31 * result + (flowStepId?.hashCode() ?: 0)
        result = 31 * result + (displayMode?.hashCode() ?: 0)
        result = 31 * result + (flowVersion?.hashCode() ?: 0)
        result = 31 * result + (fromActionId?.hashCode() ?: 0)
        result = 31 * result + (fromStepId?.hashCode() ?: 0)
        result = 31 * result + (flowSessionId?.hashCode() ?: 0)
        result = 31 * result + (webCheckoutProvider?.hashCode() ?: 0)
        result = 31 * result + (webCheckoutUrl?.hashCode() ?: 0)
        result = 31 * result + (clientReferenceId?.hashCode() ?: 0)
        // redemption contributes whatever hash RedemptionProperties defines for itself, so that
        // class's own equality rules carry over into this one.
        result = 31 * result + (redemption?.hashCode() ?: 0)
        result = 31 * result + (triggeringEventType?.hashCode() ?: 0)
        result = 31 * result + (triggeringEventName?.hashCode() ?: 0)
        // The value depends only on the listed properties, which keeps it consistent with equals
        // for objects that compare equal.
        return result
    }

    // Checks identity first, then rejects any object that is not a PLYEventProperties, null
    // included. It then compares the same properties as hashCode, one by one, and returns false at
    // the first difference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // After this check, other is smart-cast, so each following line can read its properties
        // directly.
        if (other !is PLYEventProperties) return false
        if (sdkVersion != other.sdkVersion) return false
        if (eventName != other.eventName) return false
        // Maps compare by entries, so JsonElement equality decides whether two custom property
        // maps match.
        if (customEventProperties != other.customEventProperties) return false
        // Timestamps must match exactly to the millisecond, so two separate constructions of the
        // same event are rarely equal.
        if (eventCreatedAtMsOriginal != other.eventCreatedAtMsOriginal) return false
        if (eventCreatedAtOriginal != other.eventCreatedAtOriginal) return false
        if (eventCreatedAtMs != other.eventCreatedAtMs) return false
        if (eventCreatedAt != other.eventCreatedAt) return false
        if (displayedPresentation != other.displayedPresentation) return false
        if (internalPresentationId != other.internalPresentationId) return false
        if (isFallbackPresentation != other.isFallbackPresentation) return false
        if (presentationType != other.presentationType) return false
        if (placementId != other.placementId) return false
        if (internalPlacementId != other.internalPlacementId) return false
        if (audienceId != other.audienceId) return false
        if (internalAudienceId != other.internalAudienceId) return false
        // Two null userIds are equal here, so two events both built while identification was
        // disallowed can still match.
        if (userId != other.userId) return false
        if (anonymousUserId != other.anonymousUserId) return false
        if (purchasablePlans != other.purchasablePlans) return false
        if (deeplinkIdentifier != other.deeplinkIdentifier) return false
        if (sourceIdentifier != other.sourceIdentifier) return false
        if (selectedPlan != other.selectedPlan) return false
        if (orientation != other.orientation) return false
        if (previousSelectedPlan != other.previousSelectedPlan) return false
        if (selectedPresentation != other.selectedPresentation) return false
        if (previousSelectedPresentation != other.previousSelectedPresentation) return false
        if (linkIdentifier != other.linkIdentifier) return false
        // List equality is order-sensitive, so the same carousels in another order make the events
        // unequal.
        if (carousels != other.carousels) return false
        if (language != other.language) return false
        if (device != other.device) return false
        if (osVersion != other.osVersion) return false
        if (type != other.type) return false
        if (errorMessage != other.errorMessage) return false
        if (cancellationReasonId != other.cancellationReasonId) return false
        if (cancellationReason != other.cancellationReason) return false
        if (plan != other.plan) return false
        if (promoOffer != other.promoOffer) return false
        if (selectedProduct != other.selectedProduct) return false
        if (planChangeType != other.planChangeType) return false
        if (runningSubscriptions != other.runningSubscriptions) return false
        if (contentId != other.contentId) return false
        if (sessionId != other.sessionId) return false
        if (sessionDuration != other.sessionDuration) return false
        if (sessionCount != other.sessionCount) return false
        if (appInstalledAt != other.appInstalledAt) return false
        if (appInstalledAtMs != other.appInstalledAtMs) return false
        if (screenDuration != other.screenDuration) return false
        if (screenDisplayedAt != other.screenDisplayedAt) return false
        if (screenDisplayedAtMs != other.screenDisplayedAtMs) return false
        if (abTestId != other.abTestId) return false
        if (internalAbTestId != other.internalAbTestId) return false
        if (abTestVariantId != other.abTestVariantId) return false
        if (internalAbTestVariantId != other.internalAbTestVariantId) return false
        if (paywallRequestDurationInMs != other.paywallRequestDurationInMs) return false
        // networkInformation matches when both maps hold the same keys with the same Long values.
        if (networkInformation != other.networkInformation) return false
        if (paywallDisplayTimeInMs != other.paywallDisplayTimeInMs) return false
        if (paywallRenderingTimeInMs != other.paywallRenderingTimeInMs) return false
        if (methodToDisplay != other.methodToDisplay) return false
        if (selectedOptionId != other.selectedOptionId) return false
        if (selectedOptions != other.selectedOptions) return false
        if (displayedOptions != other.displayedOptions) return false
        // isSdkStarted defaults to false, so an event that never set it equals another that set it
        // to false explicitly.
        if (isSdkStarted != other.isSdkStarted) return false
        if (sdkStartError != other.sdkStartError) return false
        if (sdkStartDurationInMs != other.sdkStartDurationInMs) return false
        if (campaignId != other.campaignId) return false
        if (internalCampaignId != other.internalCampaignId) return false
        if (flowId != other.flowId) return false
        if (flowStepId != other.flowStepId) return false
        if (displayMode != other.displayMode) return false
        if (flowVersion != other.flowVersion) return false
        if (fromActionId != other.fromActionId) return false
        if (fromStepId != other.fromStepId) return false
        if (flowSessionId != other.flowSessionId) return false
        if (webCheckoutProvider != other.webCheckoutProvider) return false
        if (webCheckoutUrl != other.webCheckoutUrl) return false
        if (clientReferenceId != other.clientReferenceId) return false
        // redemption equality is delegated to RedemptionProperties, and two null values count as
        // equal.
        if (redemption != other.redemption) return false
        if (triggeringEventType != other.triggeringEventType) return false
        if (triggeringEventName != other.triggeringEventName) return false
        // This is reached only when every listed property matched, so equal objects always produce
        // equal hashCode results.
        return true
    }
}
