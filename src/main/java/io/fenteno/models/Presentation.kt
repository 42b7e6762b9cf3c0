package io.fenteno.models

import io.fenteno.ext.PLYConnection
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationMetadata
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.internal.presentation.models.Colors
import io.fenteno.internal.presentation.models.Component
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.CoilImageLoader
import io.fenteno.views.presentation.PLYThemeMode
import io.fenteno.views.presentation.models.PLYTransition
import java.util.UUID
import kotlinx.serialization.json.JsonObject

/**
 * A presentation as the SDK keeps it after a fetch (built by `PresentationResponse.toDomain()`),
 * registered in `PresentationRegistry` and rendered by the presentation view.
 *
 * Ids come in pairs: `xxxId` is the backend's internal id, `xxxVendorId` the console id the app
 * knows; [toPublic] exposes them the other way round (public = vendor id, `internal*` = id).
 *
 * @property requestId identifies this fetch; generated for each presentation so the view finds
 *   exactly the one its request was answered with
 * @property root the component tree shown in portrait; [rootLandscape] replaces it in landscape
 * @property preview true when fetched for a console preview
 * @property flow the flow and step this presentation belongs to, if any
 * @property totalRequestDurationMs how long the fetch took, for the PresentationLoaded event
 */
internal data class Presentation(
    val requestId: String = UUID.randomUUID().toString(),
    val id: String? = null,
    val vendorId: String? = null,
    val placementId: String? = null,
    val placementVendorId: String? = null,
    val audienceId: String? = null,
    val audienceVendorId: String? = null,
    val abTestId: String? = null,
    val abTestVendorId: String? = null,
    val abTestVariantId: String? = null,
    val abTestVariantVendorId: String? = null,
    val campaignId: String? = null,
    val campaignVendorId: String? = null,
    val triggeringEvent: TriggeringEvent? = null,
    val contentId: String? = null,
    val language: String? = null,
    val backgroundColor: String? = null,
    val backgroundColors: Colors? = null,
    val closeButtonColor: String? = null,
    val closeButtonColors: Colors? = null,
    val defaultPlanVendorId: String? = null,
    val defaultPresentationVendorId: String? = null,
    val isCloseButtonVisible: Boolean? = null,
    val root: Component? = null,
    val rootLandscape: Component? = null,
    val preview: Boolean? = null,
    val previewInfo: PreviewInfo? = null,
    val version: Int? = null,
    val height: Int? = null,
    val isFallback: Boolean? = null,
    val hasPaywall: Boolean? = null,
    val isClient: Boolean? = null,
    val plans: List<PLYPresentationPlan>? = null,
    val metadata: JsonObject? = null,
    val headerButton: HeaderButton? = null,
    val backButton: HeaderButton? = null,
    val isMarkdownEnabled: Boolean? = null,
    val selects: List<Select>? = null,
    val flow: Flow? = null,
    val displayMode: PLYTransition? = null,
    val connections: List<PLYConnection>? = null,
    val assetsToPrefetch: List<PLYAsset>? = null,
    val totalRequestDurationMs: Long? = null,
) {

    /**
     * Preview settings: [enabled] when fetched for a console preview, and the [themeMode] the
     * preview asks for (it wins over the app's theme mode while the preview is on).
     */
    data class Preview(val enabled: Boolean, val themeMode: PLYThemeMode?)

    /**
     * What the backend answered: a client paywall, no paywall at all, a fallback or a normal
     * presentation.
     */
    val type: PLYPresentationType
        get() = when {
            isClient == true -> PLYPresentationType.CLIENT
            hasPaywall == false -> PLYPresentationType.DEACTIVATED
            isFallback == true -> PLYPresentationType.FALLBACK
            else -> PLYPresentationType.NORMAL
        }

    /**
     * The public form handed to the app, tied to the [request] it was fetched with. Display
     * settings of the request (buttons, close callback) are carried over.
     */
    fun toPublic(request: PLYPresentationRequest? = null): PLYPresentationBase.Loaded =
        PLYPresentationBase.Loaded(
            type = type,
            screenId = vendorId,
            placementId = placementVendorId,
            requestId = requestId,
            contentId = contentId,
            audienceId = audienceVendorId,
            abTestId = abTestVendorId,
            abTestVariantId = abTestVariantVendorId,
            campaignId = campaignVendorId,
            internalId = id,
            internalPlacementId = placementId,
            internalAudienceId = audienceId,
            internalAbTestId = abTestId,
            internalAbTestVariantId = abTestVariantId,
            internalCampaignId = campaignId,
            language = language,
            triggeringEvent = triggeringEvent,
            flow = flow,
            displayMode = displayMode,
            plans = plans.orEmpty(),
            metadata = metadata?.let { PLYPresentationMetadata(it) },
            backgroundColor = backgroundColor(),
            // Shown only when both the request and the console allow it.
            displayCloseButton = (request?.displayCloseButton ?: true) && (isCloseButtonVisible ?: true),
            displayBackButton = request?.displayBackButton ?: true,
            onCloseRequested = request?.onCloseRequested,
            request = request,
        )

    /** The component tree to render; [landscape] picks the landscape tree when there is one. */
    fun rootComponent(landscape: Boolean = false): Component =
        (if (landscape) rootLandscape ?: root else root)
            ?: throw PLYError.Unknown(IllegalStateException("Presentation $vendorId has no root component"))

    /** Background colour for the current theme (`#AARRGGBB`/`#RRGGBB`), or null. */
    fun backgroundColor(): String? =
        backgroundColors?.forTheme(PLYPresentationManager.isDarkModeEnabled()) ?: backgroundColor

    /** Close-button colour for the current theme, or null. */
    fun closeButtonColor(): String? =
        closeButtonColors?.forTheme(PLYPresentationManager.isDarkModeEnabled()) ?: closeButtonColor

    /** The preview settings, or null for a presentation not fetched for a preview. */
    fun preview(): Preview? =
        if (preview == null && previewInfo == null) null
        else Preview(enabled = preview == true, themeMode = previewInfo?.themeMode)

    /**
     * Prepares what the screen needs before it shows: the plans its labels name are looked up
     * (which loads the store products), and its images to prefetch are downloaded in the variant
     * of the current theme. Run in the background after the fetch; failures are only logged.
     */
    suspend fun computePresentationProperties() {
        try {
            val plans = if (root != null) PLYPresentationManager.fetchAllPlans(this) else emptyList()
            PLYLogger.internalLog("Presentation $vendorId resolved ${plans.size} plan(s)")
            val urls = assetsToPrefetch.orEmpty().getImageUrls()
            if (urls.isNotEmpty()) CoilImageLoader.prefetchImageAssets(urls)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (t: Throwable) {
            PLYLogger.w("Presentation $vendorId: properties not computed", t)
        }
    }
}
