package io.fenteno.models

/**
 * The internal ids of what an event is about, as the stored user data counts them: the screen
 * (presentation), placement, audience, A/B test and variant, and campaign. Made by
 * [io.fenteno.ext.PLYEvent.toEventFacts] for PRESENTATION_VIEWED and PRESENTATION_CLOSED and read by
 * PLYUserDataStorage.onPresentationDisplayed / onCampaignDisplayed / onPresentationClosed.
 */
internal data class EventFacts(
    val presentationId: String?,
    val placementId: String?,
    val audienceId: String?,
    val abTestId: String?,
    val abTestVariantId: String?,
    val campaignId: String?,
)
