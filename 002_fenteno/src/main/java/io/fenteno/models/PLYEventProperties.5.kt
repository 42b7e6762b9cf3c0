package io.fenteno.models

import io.fenteno.ext.presentation.PLYPresentationType
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class PLYEventProperties(
    // --- Core Internal ---
    private val sdkVersion: String,
    private val eventName: String,
    private val customEventProperties: Map<String, JsonElement>? = null,

    // --- Time & Duration ---
    private val eventCreatedAtMsOriginal: Long,
    private val eventCreatedAtOriginal: String? = null,
    private val eventCreatedAtMs: Long? = null,
    private val eventCreatedAt: String? = null,

    // --- Placement & Presentation context ---
    private val displayedPresentation: String? = null,
    private val internalPresentationId: String? = null,
    private val isFallbackPresentation: Boolean? = null,
    private val presentationType: PLYPresentationType? = null,
    private val placementId: String? = null,
    private val internalPlacementId: String? = null,
    private val audienceId: String? = null,
    private val internalAudienceId: String? = null,
    private val userId: String? = null,
    private val anonymousUserId: String,

    // --- Purchase & Subscription details ---
    private val purchasablePlans: List<PLYEventPropertyPlan>? = null,
    private val deeplinkIdentifier: String? = null,
    private val sourceIdentifier: String? = null,
    private val selectedPlan: String? = null,
    private val orientation: String? = null,
    private val previousSelectedPlan: String? = null,
    private val selectedPresentation: String? = null,
    private val previousSelectedPresentation: String? = null,
    private val linkIdentifier: String? = null,
    private val carousels: List<PLYEventPropertyCarousel>? = null,

    // --- Device & App details ---
    private val language: String? = null,
    private val device: String? = null,
    private val osVersion: String,
    private val type: String? = null,
    private val errorMessage: String? = null,

    // --- User Actions & State ---
    private val cancellationReasonId: String? = null,
    private val cancellationReason: String? = null,
    private val plan: String? = null,
    private val promoOffer: String? = null,
    private val selectedProduct: String? = null,
    private val planChangeType: String? = null,
    private val runningSubscriptions: List<PLYEventPropertySubscription>? = null,
    private val contentId: String? = null,

    // --- Session & APP Usage ---
    private val sessionId: String? = null,
    private val sessionDuration: Long? = null,
    private val sessionCount: Int? = null,
    private val appInstalledAt: String? = null,
    private val appInstalledAtMs: Long? = null,
    private val screenDuration: Long? = null,
    private val screenDisplayedAt: String? = null,
    private val screenDisplayedAtMs: Long? = null,

    // --- A/B Test details ---
    private val abTestId: String? = null,
    private val internalAbTestId: String? = null,
    private val abTestVariantId: String? = null,
    private val internalAbTestVariantId: String? = null,

    // --- Performance Metrics ---
    private val paywallRequestDurationInMs: Long? = null,
    private val networkInformation: Map<String, Long>? = null,
    private val paywallDisplayTimeInMs: Long? = null,
    private val paywallRenderingTimeInMs: Long? = null,

    // --- Content Interaction ---
    private val methodToDisplay: String? = null,
    private val selectedOptionId: String? = null,
    private val selectedOptions: List<String>? = null,
    private val displayedOptions: List<String>? = null,

    // --- SDK Lifecycle ---
    private val isSdkStarted: Boolean,
    private val sdkStartError: String? = null,
    private val sdkStartDurationInMs: Long? = null,

    // --- Campaign Usage ---
    private val campaignId: String? = null,
    private val internalCampaignId: String? = null,

    // --- Navigation / Flow attribution fields ---
    private val flowId: String? = null,
    private val flowStepId: String? = null,
    private val displayMode: String? = null,
    private val flowVersion: String? = null,
    private val fromActionId: String? = null,
    private val fromStepId: String? = null,
    private val flowSessionId: String? = null,

    // --- Web-checkout provider attribution ---
    private val webCheckoutProvider: String? = null,
    private val webCheckoutUrl: String? = null,
    private val clientReferenceId: String? = null,

    // --- Redemption ---
    private val redemption: PLYRedemptionProperties? = null,

    // --- Triggering event ---
    private val triggeringEventType: String? = null,
    private val triggeringEventName: String? = null,

)
