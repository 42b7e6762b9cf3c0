package io.fenteno.models

import io.fenteno.ext.presentation.PLYPresentationType
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

// Hash code and equality compare every stored property of the event.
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
    val internalPresentationId: String?,
    val isFallbackPresentation: Boolean?,
    val presentationType: PLYPresentationType?,
    val placementId: String?,
    val internalPlacementId: String?,
    val audienceId: String?,
    val internalAudienceId: String?,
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
    val internalAbTestId: String?,
    val abTestVariantId: String?,
    val internalAbTestVariantId: String?,
    val paywallRequestDurationInMs: Long?,
    val networkInformation: Map<String, Long>?,
    val paywallDisplayTimeInMs: Long?,
    val paywallRenderingTimeInMs: Long?,
    val methodToDisplay: String?,
    val selectedOptionId: String?,
    val selectedOptions: List<String>?,
    val displayedOptions: List<String>?,
    val isSdkStarted: Boolean,
    val sdkStartError: String?,
    val sdkStartDurationInMs: Long?,
    val campaignId: String?,
    val internalCampaignId: String?,
    val flowId: String?,
    val flowStepId: String?,
    val displayMode: String?,
    val flowVersion: String?,
    val fromActionId: String?,
    val fromStepId: String?,
    val flowSessionId: String?,
    val webCheckoutProvider: String?,
    val webCheckoutUrl: String?,
    val clientReferenceId: String?,
    val redemption: PLYRedemptionProperties?,
    val triggeringEventType: String?,
    val triggeringEventName: String?,
    ) {



    // Because this data class overrides hashCode and equals, the compiler generates neither. A
    // property added to the constructor is ignored by both until it is added here and to equals.
    // Every property hashed here must also be compared in equals, or two equal events could hash
    // differently and be lost from hash sets and maps.
    override fun hashCode(): Int {
        // Each step multiplies the running result by 31 and adds the next property's hash.
        // Reordering these lines changes the value but keeps it consistent with equals. For
        // sdkVersion "a" (hash 97) and eventName "b" (hash 98), the first two steps give 31 * 97 +
        // 98 = 3105.
        var result = sdkVersion.hashCode()
        // Int arithmetic wraps silently on overflow, which is expected after this many
        // multiplications and never throws.
        result = 31 * result + eventName.hashCode()
        // A null map adds 0, the same as an empty map, whose hash is also 0; equals still tells
        // the two apart. A map's hash is the sum of its entries' hashes, so insertion order does
        // not affect it.
        result = 31 * result + (customEventProperties?.hashCode() ?: 0)
        // A Long hash folds its high and low 32 bits together, so two different millisecond values
        // can share a hash; equals resolves such collisions.
        result = 31 * result + eventCreatedAtMsOriginal.hashCode()
        result = 31 * result + (eventCreatedAtOriginal?.hashCode() ?: 0)
        result = 31 * result + (eventCreatedAtMs?.hashCode() ?: 0)
        result = 31 * result + (eventCreatedAt?.hashCode() ?: 0)
        result = 31 * result + (displayedPresentation?.hashCode() ?: 0)
        result = 31 * result + (internalPresentationId?.hashCode() ?: 0)
        // A null flag adds 0 while false and true add their own nonzero hashes, so null, false and
        // true are three distinct states here and in equals.
        result = 31 * result + (isFallbackPresentation?.hashCode() ?: 0)
        result = 31 * result + (presentationType?.hashCode() ?: 0)
        result = 31 * result + (placementId?.hashCode() ?: 0)
        result = 31 * result + (internalPlacementId?.hashCode() ?: 0)
        result = 31 * result + (audienceId?.hashCode() ?: 0)
        result = 31 * result + (internalAudienceId?.hashCode() ?: 0)
        result = 31 * result + (userId?.hashCode() ?: 0)
        result = 31 * result + anonymousUserId.hashCode()
        // List hashes depend on element order, so the same plans in another order hash differently
        // and are also unequal in equals. The same holds for carousels, runningSubscriptions,
        // selectedOptions and displayedOptions.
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
        result = 31 * result + (networkInformation?.hashCode() ?: 0)
        result = 31 * result + (paywallDisplayTimeInMs?.hashCode() ?: 0)
        result = 31 * result + (paywallRenderingTimeInMs?.hashCode() ?: 0)
        result = 31 * result + (methodToDisplay?.hashCode() ?: 0)
        result = 31 * result + (selectedOptionId?.hashCode() ?: 0)
        result = 31 * result + (selectedOptions?.hashCode() ?: 0)
        result = 31 * result + (displayedOptions?.hashCode() ?: 0)
        // Non-null properties such as this one, sdkVersion, eventName, anonymousUserId and
        // osVersion are hashed without a null fallback.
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
        result = 31 * result + (redemption?.hashCode() ?: 0)
        result = 31 * result + (triggeringEventType?.hashCode() ?: 0)
        result = 31 * result + (triggeringEventName?.hashCode() ?: 0)
        return result
    }

    // Compares the same properties as hashCode, in the same order, and returns false at the first
    // mismatch.
    override fun equals(other: Any?): Boolean {
        // The same instance skips all property checks.
        if (this === other) return true
        // A null or any other type fails this check. Data classes cannot be open, so no subclass
        // instance can pass it, which keeps equals symmetric.
        if (other !is PLYEventProperties) return false
        // == on nullable properties is null-safe: two nulls are equal, and a null never equals a
        // non-null value.
        if (sdkVersion != other.sdkVersion) return false
        if (eventName != other.eventName) return false
        // Maps compare entry by entry, regardless of insertion order.
        if (customEventProperties != other.customEventProperties) return false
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
        if (userId != other.userId) return false
        if (anonymousUserId != other.anonymousUserId) return false
        // Lists compare element by element in order, so equal contents in a different order are
        // unequal.
        if (purchasablePlans != other.purchasablePlans) return false
        if (deeplinkIdentifier != other.deeplinkIdentifier) return false
        if (sourceIdentifier != other.sourceIdentifier) return false
        if (selectedPlan != other.selectedPlan) return false
        if (orientation != other.orientation) return false
        if (previousSelectedPlan != other.previousSelectedPlan) return false
        if (selectedPresentation != other.selectedPresentation) return false
        if (previousSelectedPresentation != other.previousSelectedPresentation) return false
        if (linkIdentifier != other.linkIdentifier) return false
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
        if (networkInformation != other.networkInformation) return false
        if (paywallDisplayTimeInMs != other.paywallDisplayTimeInMs) return false
        if (paywallRenderingTimeInMs != other.paywallRenderingTimeInMs) return false
        if (methodToDisplay != other.methodToDisplay) return false
        if (selectedOptionId != other.selectedOptionId) return false
        if (selectedOptions != other.selectedOptions) return false
        if (displayedOptions != other.displayedOptions) return false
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
        if (redemption != other.redemption) return false
        if (triggeringEventType != other.triggeringEventType) return false
        if (triggeringEventName != other.triggeringEventName) return false
        return true
    }

}
