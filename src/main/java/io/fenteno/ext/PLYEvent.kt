package io.fenteno.ext

import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.EventFacts
import io.fenteno.models.PLYError
import io.fenteno.models.PLYEventProperties
import io.fenteno.models.PLYEventPropertyCarousel
import io.fenteno.models.PLYEventPropertyPlan
import io.fenteno.models.RedemptionProperties
import io.fenteno.models.RedemptionPurchaseContext
import io.fenteno.models.toCustomEventProperties
import java.util.Date
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

/**
 * Something that happened in the SDK or the app, as the event listener receives it and as the
 * backend records it.
 *
 * [name] is the name the configuration lists (`tracked_events`, `high_priority_events`,
 * `user_attributes_tracked_events` and the triggers' `event`); a custom event carries the name
 * the app gave it. [properties] are captured when the event is made, together with the state held
 * in the companion (content id, purchasable plans, carousels, deeplink origin), so an event keeps
 * describing the moment it was made even if it is sent much later.
 */
sealed class PLYEvent(
    val name: String,
    /**
     * How many times an event of this name may be processed in one process: 0 or less never,
     * Int.MAX_VALUE without limit.
     */
    internal val maxSendCount: Int = Int.MAX_VALUE,
    /**
     * When true the event is sent with the user attributes and the session data, even if its name
     * is not in the configuration's `user_attributes_tracked_events`.
     */
    internal val alwaysCarriesAttributes: Boolean = false,
) {
    /** Unique id of this event; the backend acknowledges events by it. */
    val id: String = UUID.randomUUID().toString()

    /** What the event carries, captured when it is made. */
    abstract val properties: PLYEventProperties

    /**
     * The ids that the stored user data counts displays and dismissals by (screen, placement,
     * audience, A/B test and variant, campaign).
     */
    internal fun toEventFacts(): EventFacts = EventFacts(
        presentationId = properties.internalPresentationId,
        placementId = properties.internalPlacementId,
        audienceId = properties.internalAudienceId,
        abTestId = properties.internalAbTestId,
        abTestVariantId = properties.internalAbTestVariantId,
        campaignId = properties.internalCampaignId,
    )

    /**
     * The properties every event starts from: its name, its creation time and the companion
     * state of the moment.
     *
     * The device clock gives the `*_original` times. When the stored drift between the device
     * clock and the backend clock ([io.fenteno.storage.PLYStorage.timeDrift], in milliseconds,
     * backend minus device) is beyond the configuration's `events_time_drift_tolerance_in_minutes`,
     * `event_created_at` is corrected by it; otherwise it is the device time.
     */
    protected fun eventProperties(createdAtMs: Long = DateUtils.getCurrentTimestamp()): PLYEventProperties {
        val drift = PLYManager.storage.timeDrift
        val toleranceMs = PLYManager.configuration.eventsTimeDriftTolerance?.let { it * 60_000 }
        val correctedMs = if (toleranceMs != null && abs(drift) > toleranceMs) createdAtMs + drift else createdAtMs
        return PLYEventProperties(
            eventName = name,
            eventCreatedAtMsOriginal = createdAtMs,
            eventCreatedAtOriginal = DateUtils.toISO8601(Date(createdAtMs)),
            eventCreatedAtMs = correctedMs,
            eventCreatedAt = DateUtils.toISO8601(Date(correctedMs)),
            contentId = contentId,
            purchasablePlans = plans.toList().takeIf { it.isNotEmpty() },
            carousels = carousels.toList().takeIf { it.isNotEmpty() },
            methodToDisplay = if (fromDeeplink) METHOD_TO_DISPLAY_DEEPLINK else null,
        )
    }

    /**
     * Installation of the app, sent once, on the first start of the SDK. It is dated when the app
     * was installed ([io.fenteno.storage.PLYStorage.appInstalledAt]), so it only reaches the
     * listener and the campaigns on the day of the installation.
     */
    class AppInstalled : PLYEvent("APP_INSTALLED", maxSendCount = 1) {
        override val properties: PLYEventProperties = PLYManager.storage.appInstalledAt.let { installedAt ->
            val installedAtMs = installedAt?.let { DateUtils.toEpoch(it) }
            // Without a readable installation date the event is dated now; PLYEventManager
            // still only forwards it on the installation day.
            eventProperties(installedAtMs ?: DateUtils.getCurrentTimestamp()).copy(
                appInstalledAt = installedAt,
                appInstalledAtMs = installedAtMs,
                sessionCount = PLYSessionManager.numberOfAppSessions,
            )
        }
    }

    /**
     * The SDK has started (or failed to): once per process, with the user attributes.
     */
    class AppStarted(
        val isSdkStarted: Boolean = true,
        val sdkStartError: String? = null,
        val sdkStartDurationInMs: Long? = null,
    ) : PLYEvent("APP_STARTED", maxSendCount = 1, alwaysCarriesAttributes = true) {
        override val properties: PLYEventProperties = eventProperties().copy(
            isSdkStarted = isSdkStarted,
            sdkStartError = sdkStartError,
            sdkStartDurationInMs = sdkStartDurationInMs,
            appInstalledAt = PLYManager.storage.appInstalledAt,
            appInstalledAtMs = PLYManager.storage.appInstalledAt?.let { DateUtils.toEpoch(it) },
            sessionCount = PLYSessionManager.numberOfAppSessions,
        )
    }

    /**
     * An event of the app ([io.fenteno.ext.Fenteno.emit] or an in-screen "track event" action). It
     * is sent on the custom-events channel when the configuration tracks its name, and never
     * reaches the event listener.
     */
    class Custom(
        name: String,
        val customProperties: Map<String, Any>,
        val presentation: PLYPresentationBase.Loaded? = null,
    ) : PLYEvent(name) {
        override val properties: PLYEventProperties = eventProperties()
            .withPresentation(presentation)
            .copy(customEventProperties = customProperties.toCustomEventProperties())
    }

    /** The user has used the content their subscription gives ([Fenteno.userDidConsumeSubscriptionContent]). */
    class SubscriptionContentUsed : PLYEvent("SUBSCRIPTION_CONTENT_USED") {
        override val properties: PLYEventProperties = eventProperties()
    }

    /** A user id was set by login. */
    class UserLoggedIn(val userId: String) : PLYEvent("USER_LOGGED_IN") {
        override val properties: PLYEventProperties = eventProperties()
    }

    /** The user logged out; [userId] is the id that was logged out, when known. */
    class UserLoggedOut(val userId: String?) : PLYEvent("USER_LOGGED_OUT") {
        override val properties: PLYEventProperties = eventProperties()
    }

    /** The store could not return the products. */
    class StoreProductFetchFailed(val errorMessage: String?) : PLYEvent("STORE_PRODUCT_FETCH_FAILED") {
        override val properties: PLYEventProperties = eventProperties().copy(errorMessage = errorMessage)
    }

    /** A presentation was fetched and is ready; [networkInformation] holds the request timings. */
    class PresentationLoaded(
        val networkInformation: Map<String, Long>?,
        val presentation: PLYPresentationBase.Loaded,
    ) : PLYEvent("PRESENTATION_LOADED") {
        override val properties: PLYEventProperties = eventProperties()
            .withPresentation(presentation)
            .copy(networkInformation = networkInformation)
    }

    /** A presentation is on screen. Counts a display of its screen, placement and campaign. */
    class PresentationViewed(val presentation: PLYPresentationBase.Loaded) : PLYEvent("PRESENTATION_VIEWED") {
        override val properties: PLYEventProperties = eventProperties()
            .withPresentation(presentation)
            .withScreenTimes()
    }

    /** A presentation was closed. Counts a dismissal of its screen and placement. */
    class PresentationClosed(val presentation: PLYPresentationBase.Loaded) : PLYEvent("PRESENTATION_CLOSED") {
        override val properties: PLYEventProperties = eventProperties()
            .withPresentation(presentation)
            .withScreenTimes()
    }

    /** A purchase was made in the store, before its receipt is verified. */
    class InAppPurchased(
        val planVendorId: String?,
        val offerVendorId: String?,
        val featureAccessPresentation: PLYPresentationBase.Loaded?,
    ) : PLYEvent("IN_APP_PURCHASED") {
        override val properties: PLYEventProperties = eventProperties()
            .withPresentation(featureAccessPresentation)
            .copy(plan = planVendorId, promoOffer = offerVendorId)
    }

    /** A purchase failed in the store or at the backend. */
    class InAppPurchaseFailed(
        val error: PLYError,
        val planVendorId: String?,
        val offerVendorId: String?,
        val featureAccessPresentation: PLYPresentationBase.Loaded?,
    ) : PLYEvent("IN_APP_PURCHASE_FAILED") {
        override val properties: PLYEventProperties = eventProperties()
            .withPresentation(featureAccessPresentation)
            .copy(plan = planVendorId, promoOffer = offerVendorId, errorMessage = error.message)
    }

    /** A restoration failed. */
    class RestoreFailed(
        val error: PLYError,
        val planVendorId: String?,
    ) : PLYEvent("RESTORE_FAILED") {
        override val properties: PLYEventProperties = eventProperties()
            .copy(plan = planVendorId, errorMessage = error.message)
    }

    /** A receipt was created for a web checkout and is being validated. */
    class ReceiptCreated(
        val planVendorId: String? = null,
        val offerVendorId: String? = null,
        val featureAccessPresentation: PLYPresentationBase.Loaded? = null,
    ) : PLYEvent("RECEIPT_CREATED") {
        override val properties: PLYEventProperties = eventProperties()
            .withPresentation(featureAccessPresentation)
            .copy(plan = planVendorId, promoOffer = offerVendorId)
    }

    /** The backend validated the receipt of a purchase. */
    class ReceiptValidated(
        val planVendorId: String? = null,
        val offerVendorId: String? = null,
        val featureAccessPresentation: PLYPresentationBase.Loaded? = null,
    ) : PLYEvent("RECEIPT_VALIDATED") {
        override val properties: PLYEventProperties = eventProperties()
            .withPresentation(featureAccessPresentation)
            .copy(plan = planVendorId, promoOffer = offerVendorId)
    }

    /** The receipt of a purchase could not be validated. */
    class ReceiptFailed(
        val error: PLYError,
        val planVendorId: String? = null,
        val featureAccessPresentation: PLYPresentationBase.Loaded? = null,
    ) : PLYEvent("RECEIPT_FAILED") {
        override val properties: PLYEventProperties = eventProperties()
            .withPresentation(featureAccessPresentation)
            .copy(plan = planVendorId, errorMessage = error.message)
    }

    /** A web checkout got no validated receipt in time. */
    class WebCheckoutTimedOut(
        val providerName: String,
        val successUrl: String?,
        val message: String,
    ) : PLYEvent("WEB_CHECKOUT_TIMED_OUT") {
        override val properties: PLYEventProperties = eventProperties()
            .copy(webCheckoutProvider = providerName, webCheckoutUrl = successUrl, errorMessage = message)
    }

    /** A web checkout failed. */
    class WebCheckoutError(
        val providerName: String,
        val successUrl: String?,
        val message: String,
    ) : PLYEvent("WEB_CHECKOUT_ERROR") {
        override val properties: PLYEventProperties = eventProperties()
            .copy(webCheckoutProvider = providerName, webCheckoutUrl = successUrl, errorMessage = message)
    }

    /** A web redemption link was used and its purchase granted. */
    class RedemptionConsumed(val redemption: RedemptionProperties) : PLYEvent("REDEMPTION_CONSUMED") {
        override val properties: PLYEventProperties = eventProperties().copy(redemption = redemption)
    }

    /** A web redemption failed; [code] is the backend's error code, when there is one. */
    class RedemptionFailed internal constructor(
        val code: String?,
        val message: String,
        val token: String?,
        internal val purchaseContext: RedemptionPurchaseContext? = null,
    ) : PLYEvent("REDEMPTION_FAILED") {
        override val properties: PLYEventProperties = eventProperties().copy(
            errorMessage = message,
            redemption = RedemptionProperties(token = token, code = code, purchaseContext = purchaseContext),
        )
    }

    /** A deeplink of the SDK was opened; [source] is where it came from. */
    class DeepLinkOpened(
        val source: String,
        val presentation: PLYPresentationBase.Loaded?,
    ) : PLYEvent("DEEP_LINK_OPENED") {
        override val properties: PLYEventProperties = eventProperties()
            .withPresentation(presentation)
            .copy(sourceIdentifier = source)
    }

    /**
     * State of the presentation on screen and of the purchase under way, written by the managers
     * and copied into the properties of every event made after it.
     */
    companion object {
        private const val METHOD_TO_DISPLAY_DEEPLINK = "deeplink"

        /** Content the current purchase is for (`content_id`). */
        @Volatile
        internal var contentId: String? = null

        /** True while the presentation on screen was opened from a deeplink (`method_to_display`). */
        @Volatile
        internal var fromDeeplink: Boolean = false

        /** Plans offered by the presentation on screen (`purchasable_plans`). */
        private val plans: MutableList<PLYEventPropertyPlan> = CopyOnWriteArrayList()

        /** Carousels of the presentation on screen (`carousels`). */
        internal val carousels: MutableList<PLYEventPropertyCarousel> = CopyOnWriteArrayList()

        /** Adds a plan offered by the presentation on screen. */
        internal fun addPlan(planVendorId: String?, storeOfferId: String?, default: Boolean?) {
            plans.add(PLYEventPropertyPlan(planVendorId = planVendorId, storeOfferId = storeOfferId, default = default))
        }

        /** Forgets the plans, when a presentation is displayed or closed. */
        internal fun clearPlans() {
            plans.clear()
        }
    }
}

/**
 * Adds what identifies [presentation]: its screen, placement, audience, A/B test, campaign, flow
 * step and what triggered it. A null presentation leaves the properties as they are.
 */
private fun PLYEventProperties.withPresentation(presentation: PLYPresentationBase.Loaded?): PLYEventProperties {
    if (presentation == null) return this
    return copy(
        displayedPresentation = presentation.screenId,
        internalPresentationId = presentation.internalId,
        isFallbackPresentation = presentation.type == PLYPresentationType.FALLBACK,
        presentationType = presentation.type,
        placementId = presentation.placementId,
        internalPlacementId = presentation.internalPlacementId,
        audienceId = presentation.audienceId,
        internalAudienceId = presentation.internalAudienceId,
        abTestId = presentation.abTestId,
        internalAbTestId = presentation.internalAbTestId,
        abTestVariantId = presentation.abTestVariantId,
        internalAbTestVariantId = presentation.internalAbTestVariantId,
        campaignId = presentation.campaignId,
        internalCampaignId = presentation.internalCampaignId,
        contentId = contentId ?: presentation.contentId,
        flowId = presentation.flow?.id,
        flowStepId = presentation.flow?.stepId,
        triggeringEventType = presentation.triggeringEvent?.type,
        triggeringEventName = presentation.triggeringEvent?.name,
    )
}

/**
 * Adds when the presentation on screen was displayed ([PLYSessionManager.displayedStartedAt]) and
 * how long it has been on screen, in seconds.
 */
private fun PLYEventProperties.withScreenTimes(): PLYEventProperties {
    val displayedAt = PLYSessionManager.displayedStartedAt ?: return this
    return copy(
        screenDisplayedAt = DateUtils.toISO8601(displayedAt),
        screenDisplayedAtMs = displayedAt.time,
        screenDuration = (eventCreatedAtMsOriginal - displayedAt.time) / 1000,
    )
}
