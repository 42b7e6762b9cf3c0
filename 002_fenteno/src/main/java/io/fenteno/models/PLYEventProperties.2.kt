package io.fenteno.models

import io.fenteno.ext.presentation.PLYPresentationType
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

// Properties attached to analytics events.
@Serializable
class PLYEventProperties (

    // SDK
    val sdkVersion: String,

    // Event
    val eventName: String,
    val customEventProperties: Map<String, JsonElement>? = null,

    // Timestamps
    private val eventCreatedAtMsOriginal: Long = 0,
    private val eventCreatedAtOriginal: String? = null,
    val eventCreatedAtMs: Long? = null,
    val eventCreatedAt: String? = null,

    // Presentation
    val displayedPresentation: String? = null,
    private val internalPresentationId: String? = null,
    val isFallbackPresentation: Boolean? = null,
    val presentationType: PLYPresentationType? = null,

    // Placement
    val placementId: String? = null,
    private val internalPlacementId: String? = null,

    // Audience
    val audienceId: String? = null,
    private val internalAudienceId: String? = null,

    // User
    val userId: String? = null,
    val anonymousUserId: String,
    val purchasablePlans: List<PLYEventPropertyPlan>? = null,

    // Deeplink
    val deeplinkIdentifier: String? = null,

    // Source
    val sourceIdentifier: String? = null,
    val selectedPlan: String? = null,
    val orientation: String? = null,

    // Plan Event
    val previousSelectedPlan: String? = null,

    // Presentation Event
    val selectedPresentation: String? = null,
    val previousSelectedPresentation: String? = null,

    // Link
    val linkIdentifier: String? = null,

    // Carousel
    val carousels: List<PLYEventPropertyCarousel>? = null,

    // Localization
    val language: String? = null,

    // Device
    val device: String? = null,
    val osVersion: String,

    val type: String? = null,

    // Error
    val errorMessage: String? = null,
    val cancellationReasonId: String? = null,
    val cancellationReason: String? = null,

    // Purchase
    val plan: String? = null,
    val promoOffer: String? = null,

    // Plan Change
    val selectedProduct: String? = null,
    val planChangeType: String? = null,
    val runningSubscriptions: List<PLYEventPropertySubscription>? = null,

    // Content
    val contentId: String? = null,

    // Session Start
    val sessionId: String? = null,
    val sessionDuration: Long? = null,
    val sessionCount: Int? = null,

    // App Install
    val appInstalledAt: String? = null,
    val appInstalledAtMs: Long? = null,

    // Screen View Events
    val screenDuration: Long? = null,
    val screenDisplayedAt: String? = null,
    val screenDisplayedAtMs: Long? = null,

    // A/B testing
    val abTestId: String? = null,
    private val internalAbTestId: String? = null,
    val abTestVariantId: String? = null,
    private val internalAbTestVariantId: String? = null,

    // Performance & network
    val paywallRequestDurationInMs: Long? = null,
    val networkInformation: Map<String, Long>? = null,
    val paywallDisplayTimeInMs: Long? = null,
    val paywallRenderingTimeInMs: Long? = null,

    // Purchase
    val methodToDisplay: String? = null,

    // Option selection event
    val selectedOptionId: String? = null,
    val selectedOptions: List<String>? = null,
    val displayedOptions: List<String>? = null,

    // SDK start event
    val isSdkStarted: Boolean,
    val sdkStartError: String? = null,
    val sdkStartDurationInMs: Long? = null,

    // Campaign
    val campaignId: String? = null,
    private val internalCampaignId: String? = null,

    // Flows
    private val flowId: String? = null,
    private val flowStepId: String? = null,
    private val displayMode: String? = null,
    private val flowVersion: String? = null,
    private val fromActionId: String? = null,
    private val fromStepId: String? = null,
    private val flowSessionId: String? = null,

    val webCheckoutProvider: String? = null,
    val webCheckoutUrl: String? = null,

    val clientReferenceId: String? = null,

    val redemption: PLYRedemptionProperties? = null,

    val triggeringEventType: String? = null,
    val triggeringEventName: String? = null,

    )
