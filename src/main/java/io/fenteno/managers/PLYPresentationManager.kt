/*
 * Turns a presentation request into a ready-to-show presentation and tracks its display lifecycle.
 * getPresentation resolves a request in one of three ways: it returns a cached unconditional flow
 * step, loads a local asset template, or makes a network fetch whose endpoint presentationRequest
 * picks from the request's fields. Every loaded result then passes through enrichPresentation.
 * That step fills missing attribution from the previous presentation, forces a configuration
 * refresh when plans are missing locally, sets the locale, registers the result in
 * PresentationRegistry and emits a loaded event. The display methods share session state in
 * PLYEvent and PLYSessionManager: presentationDisplayed clears it, sessionStarted fills it, and
 * presentationClosed or sessionClosed resets it.
 */
package io.fenteno.managers

import android.content.res.AssetManager
import android.content.res.Configuration
import io.fenteno.R
import io.fenteno.common.plyString
import io.fenteno.common.fentenoScope
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPurchaseResult
import io.fenteno.internal.presentation.PresentationRegistry
import io.fenteno.internal.presentation.models.Component
import io.fenteno.internal.presentation.models.Label
import io.fenteno.internal.presentation.models.ParentComponent
import io.fenteno.internal.presentation.models.Scroll
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPresentationPlan
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.network.PLYJsonProvider
import io.fenteno.network.PLYNetworkManager
import io.fenteno.network.dto.PresentationResponseWrapper
import io.fenteno.network.dto.toDomain
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.views.flows.StepActionKey
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PLYThemeMode
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds
import org.jetbrains.annotations.TestOnly
import retrofit2.Response

/**
 * A singleton, so currentThemeMode and requestLoaded are shared by every presentation shown in the
 * process.
 */
internal object PLYPresentationManager {

    /**
     * Fallback theme for isDarkModeEnabled when the current controller has no enabled preview;
     * SYSTEM defers to the device night-mode flag.
     */
    internal var currentThemeMode: PLYThemeMode = PLYThemeMode.SYSTEM

    /**
     * The last request passed to configureNewPresentation, with its resultHandler already set to
     * that call's callback.
     */
    internal var requestLoaded: PLYPresentationRequest? = null

    /**
     * Order of resolution: a null request throws, then a registered unconditional flow step
     * returns at once, then a non-null template loads from assets, and otherwise the network is
     * used. Only the cached path skips enrichPresentation, so it changes no locale and emits no
     * PresentationLoaded event.
     */
    internal suspend fun getPresentation(
        request: PLYPresentationRequest?,
        displayMode: PLYPresentationDisplayMode,
        template: String? = null,
        async: Boolean = false,
    ): io.fenteno.models.Presentation {

        // A null request becomes a typed PLYError.Unknown instead of a null result.
        if (request == null) {
            PLYLogger.w("No presentation provided")
            throw PLYError.Unknown(
                IllegalArgumentException("No presentation or placement provided")
            )
        }

        // Unconditional flow steps already in the registry are returned without a network call
        if (template == null && request.flow?.id != null && request.flow?.version != null && request.flow?.stepId != null && !request.isConditionalFlowAction) {
            // The enclosing condition already checked id, stepId and version for null. The key is
            // built from the same four fields, in the same order, as unconditionalStepKey, so it
            // matches what enrichPresentation registered.
            StepActionKey(
                request.flow?.id!!,
                request.flow?.stepId!!,
                request.flowActionId,
                request.flow?.version!!
            ).let { key ->
                val presentation = PresentationRegistry.resolveByStep(key)
                if (presentation != null) {
                    PLYLogger.internalLog("Flow step found in cache, returning cached presentation")
                    return presentation
                }
            }
        }

        // The second element holds the network timings. It is null for templates, which leaves
        // totalRequestDurationMs null in enrichPresentation.
        val networkPresentation: Pair<io.fenteno.models.Presentation, Map<String, Long>?>
        if (template != null) {
            // Only placementId and presentationId are reported. For example, placementId "p1" with
            // no presentationId appends ", ignoring placementId=p1" to the log.
            val ignoredParams = listOfNotNull(
                request.placementId?.let { "placementId=$it" },
                request.presentationId?.let { "screenId=$it" },
            )
            PLYLogger.d(
                "Local template '$template' is rendered instead of fetching from the API" +
                    if (ignoredParams.isEmpty()) "" else ", ignoring ${ignoredParams.joinToString()}"
            )
            // Templates are read through openPresentationFromAssets from the templates folder of
            // the app assets.
            val assets = PLYManager.requireContext().assets
            networkPresentation = getTestPresentation(assets, template)
        } else {
            // The API key is checked only on the network path, so a local template loads even
            // without a key.
            if (Fenteno.apiKey.isNullOrBlank()) {
                PLYLogger.e("Cannot fetch presentation: Fenteno.Builder.build() did not run or was built without an API key")
                throw PLYError.Configuration
            }
            networkPresentation = getPresentationFromNetwork(displayMode, request, async)
        }

        // Both branches meet here, so a template registered by getTestPresentation is removed and
        // registered again in its enriched form.
        return enrichPresentation(networkPresentation.first, request, networkPresentation.second)
    }

    /**
     * Steps run in this order: clear stale registry entries, fill attribution, verify plans, set
     * the locale, register, emit the event, then compute properties in the background.
     */
    private suspend fun enrichPresentation(
        networkPresentation: io.fenteno.models.Presentation,
        request: PLYPresentationRequest,
        networkInfo: Map<String, Long>?,
    ): io.fenteno.models.Presentation {
        // Any entry under the same request, vendor or placement id is dropped before the enriched
        // copy is registered below, so the registry holds the enriched version rather than an
        // earlier one.
        PresentationRegistry.remove(
            networkPresentation.requestId,
            networkPresentation.vendorId,
            networkPresentation.placementVendorId
        )

        // Each attribution field keeps the server value and falls back to previousPresentation
        // only when that value is null. Vendor ids take the previous public fields and internal
        // ids take the previous internal* fields. For example, a null placementVendorId with a
        // previous placementId of "home" becomes "home". contentId always comes from the request.
        val presentation = networkPresentation.copy(
            placementVendorId = networkPresentation.placementVendorId ?: request.previousPresentation?.placementId,
            placementId = networkPresentation.placementId ?: request.previousPresentation?.internalPlacementId,
            audienceId = networkPresentation.audienceId ?: request.previousPresentation?.internalAudienceId,
            audienceVendorId = networkPresentation.audienceVendorId ?: request.previousPresentation?.audienceId,
            abTestId = networkPresentation.abTestId ?: request.previousPresentation?.internalAbTestId,
            abTestVendorId = networkPresentation.abTestVendorId ?: request.previousPresentation?.abTestId,
            abTestVariantId = networkPresentation.abTestVariantId ?: request.previousPresentation?.internalAbTestVariantId,
            abTestVariantVendorId = networkPresentation.abTestVariantVendorId ?: request.previousPresentation?.abTestVariantId,
            campaignId = networkPresentation.campaignId ?: request.previousPresentation?.internalCampaignId,
            campaignVendorId = networkPresentation.campaignVendorId ?: request.previousPresentation?.campaignId,
            triggeringEvent = networkPresentation.triggeringEvent ?: request.previousPresentation?.triggeringEvent,
            contentId = request.contentId,
            totalRequestDurationMs = networkInfo?.get("total_request_duration_ms")
        )

        // Each time we received a Presentation, we need to check that all product and offer are found locally
        // If we have a plan or an offer not found, we should force a call to api to get an updated SDKConfig
        presentation.plans?.let { presentationPlans ->
            if (!isAllPlansFound(presentationPlans)) {
                PLYLogger.w("Not all plans and/or offers are Found locally. Invalidating configuration cache.")
                // When the manager was never configured, configure() runs and no store refetch
                // follows. Otherwise the store-product check is taken before init(force = true),
                // so it reflects the state before the refresh.
                val hadStoreProducts =
                    if (!PLYManager.isConfigured()) {
                        PLYManager.configure()
                        false
                    } else {
                        val hadStoreProducts = PLYProductsManager.hasStoreProducts()
                        PLYManager.init(force = true)
                        hadStoreProducts
                    }

                // The store products are refetched only when some existed before the refresh, and
                // resolveStoreProducts bounds that wait.
                if (hadStoreProducts) {
                    resolveStoreProducts()
                }
            }
        }

        // The language tag is split on "-". "fr-ca" gives language "fr" and country "CA". "fr"
        // alone keeps the country of PLYManager.language. A null tag keeps both current values.
        val language = presentation.language?.split("-")?.getOrNull(0) ?: PLYManager.language.language
        val country = presentation.language?.split("-")?.getOrNull(1)?.uppercase() ?: PLYManager.language.country
        PLYManager.setLocale(Locale(language, country))

        // An unconditional flow step is also indexed by the step and action that lead to it, so
        // the cache lookup in getPresentation finds it next time.
        PresentationRegistry.register(presentation, unconditionalStepKey(request))

        // The event fires after register, so listeners can already find this presentation in the
        // registry.
        PLYEventManager.newEvent(PLYEvent.PresentationLoaded(networkInfo, presentation.toPublic()))

        // This runs without being awaited, so the presentation is returned before
        // computePresentationProperties finishes.
        fentenoScope.launch {
            presentation.computePresentationProperties()
        }

        return presentation
    }

    /**
     * withTimeoutOrNull returns null when its own 5 seconds run out rather than throwing. A
     * timeout therefore ends silently, without reaching either log.
     */
    private suspend fun resolveStoreProducts() {
        // Refresh store products, waiting at most 5 seconds
        try {
            withTimeoutOrNull(5.seconds) {
                PLYProductsManager.refetchStoreProductsOnly()
            }
        } catch (c: CancellationException) {
            // Rethrows only when the calling coroutine itself was cancelled
            currentCoroutineContext().ensureActive()
            // Reached when cancellation came from inside the refetch while this coroutine stays
            // active. It is logged and swallowed, and the caller continues.
            PLYLogger.w("Store products not resolved after the configuration refresh")
        } catch (e: Exception) {
            PLYLogger.w("Store products not resolved after the configuration refresh", e)
        }
    }

    /**
     * An empty list returns true, so a presentation without plans never triggers a refresh. Each
     * presentation plan needs a local plan with the same vendorId and store_product_id. If it
     * names a storeOfferId, that id must also appear among the plan's promoOffers. A null
     * storeOfferId matches on the first two fields alone.
     */
    suspend fun isAllPlansFound(presentationPlans: List<PLYPresentationPlan>): Boolean {
        if (presentationPlans.isEmpty()) {
            return true
        }
        val allProducts = PLYProductsManager.allProducts(false)
        val allPlans = allProducts.flatMap { it.plans }

        // Each presentation plan is scanned against every local plan, so the cost grows with the
        // product of the two list sizes.
        return presentationPlans.all { presentationPlan ->
            allPlans.any { plan ->
                plan.vendorId == presentationPlan.planVendorId &&
                    plan.store_product_id == presentationPlan.storeProductId &&
                    (
                        presentationPlan.storeOfferId == null ||
                            plan.promoOffers.map { it.storeOfferId }
                                .contains(presentationPlan.storeOfferId)
                        )
            }
        }
    }

    /**
     * The fetch is wrapped in a telemetry operation. Success ends it as true, cancellation
     * abandons it, and any other throwable ends it as false with the message before being
     * rethrown. A 521 retry inside counts as one operation.
     */
    internal suspend fun getPresentationFromNetwork(
        displayMode: PLYPresentationDisplayMode,
        request: PLYPresentationRequest,
        async: Boolean,
        retryIfTooManyCalls: Boolean = true,
    ): Pair<io.fenteno.models.Presentation, Map<String, Long>> {
        val telemetryController = PLYManager.telemetryController
        val handle = telemetryController.operationStart("fenteno.presentation.fetch")
        return try {
            val result = fetchPresentationFromNetwork(displayMode, request, async, retryIfTooManyCalls)
            telemetryController.operationEnd(handle, true, null)
            result
        } catch (c: CancellationException) {
            telemetryController.operationAbandon(handle)
            throw c
        } catch (t: Throwable) {
            telemetryController.operationEnd(handle, false, t.message ?: "operation failed")
            throw t
        }
    }

    private suspend fun fetchPresentationFromNetwork(
        displayMode: PLYPresentationDisplayMode,
        request: PLYPresentationRequest,
        async: Boolean,
        retryIfTooManyCalls: Boolean,
    ): Pair<io.fenteno.models.Presentation, Map<String, Long>> {
        // startRecording and stopRecording bracket the request. The map that stopRecording returns
        // is then given total_request_duration_ms, the key that enrichPresentation reads.
        PLYNetworkManager.startRecording()

        val response = PLYManager.network { presentationRequest(displayMode, request, async) }

        // The duration comes from the raw OkHttp response timestamps. A request sent at 1000 and
        // received at 1250 gives 250.
        val timeResponse = response.raw().receivedResponseAtMillis - response.raw().sentRequestAtMillis
        val networkInformation = PLYNetworkManager.stopRecording()
        networkInformation["total_request_duration_ms"] = timeResponse

        PLYLogger.internalLog("Network Request Duration: $timeResponse")

        val presentation: io.fenteno.models.Presentation =
            if (response.code() == 521) {
                PLYLogger.internalLog("Presentation retrieved from cache")
                val cachePresentation = PresentationRegistry.lastOrNull()
                if (cachePresentation == null) {
                    if (retryIfTooManyCalls) {
                        // Wait before retrying once
                        delay(1600L)
                        // This retry passes retryIfTooManyCalls = false, so there is exactly one
                        // retry. A second 521 with an empty registry throws, and a successful
                        // retry returns the second attempt's timings.
                        return fetchPresentationFromNetwork(
                            displayMode,
                            request,
                            async,
                            retryIfTooManyCalls = false
                        )
                    } else {
                        PLYLogger.w("No presentation found in cache with ${request.presentationId}")
                        // When no context is available, the error carries a null message.
                        throw PLYError.Network(521, PLYManager.safeContext?.plyString(R.string.ply_in_app_network_error))
                    }
                }
                cachePresentation
            } else if (response.isSuccessful) {
                // A 2xx response without a body or presentation becomes ProductNotFound rather
                // than a network error.
                response.body()?.presentation?.toDomain() ?: run {
                    PLYLogger.w("No presentation found with ${request.presentationId}")
                    throw PLYError.ProductNotFound
                }
            } else {
                PLYLogger.w("No presentation found with ${request.presentationId}")
                // Any other non-2xx status surfaces as PLYError.Network with that status code.
                throw PLYError.Network(response.code())
            }

        PLYLogger.d("Presentation ${presentation.vendorId} fetched with")
        PLYLogger.d("\tPlacement: ${presentation.placementVendorId}")
        PLYLogger.d("\tAudience: ${presentation.audienceVendorId}")
        PLYLogger.d("\tABTest: ${presentation.abTestVendorId}")
        PLYLogger.d("\tABTestVariant: ${presentation.abTestVariantVendorId}")
        PLYLogger.d("\tCampaign: ${presentation.campaignVendorId}")
        PLYLogger.d("\tLanguage: ${presentation.language}")

        return Pair(presentation, networkInformation)
    }

    /**
     * Routing is decided by priority. PREVIEW fetches by id. A complete flow triple goes to the
     * conditional or unconditional step. Then come flowId, eventId with campaigns, and placementId
     * without presentationId; anything else fetches by id. A request that has both placementId and
     * presentationId therefore takes the last branch.
     */
    internal suspend fun presentationRequest(
        displayMode: PLYPresentationDisplayMode,
        request: PLYPresentationRequest,
        async: Boolean = false
    ): Response<PresentationResponseWrapper> {
        // Preview requests send no user or session attributes and ignore productId and planId.
        if (displayMode == PLYPresentationDisplayMode.PREVIEW) {
            return PLYManager.apiService.getPresentation(
                presentationId = request.presentationId,
                async = async,
                queryOptions = request.queryOptions,
                displayModeOverride = request.displayModeOverride
            )
        }

        // These values are read once here and shared by every branch below that needs them.
        val userAttributes = PLYUserDataStorage.userAttributes
        val builtInAttributes = PLYSessionManager.sessionStorageToMap()
        val displayModeOverride = request.displayModeOverride

        // All three flow fields must be present. A partial flow falls through to the flowId check.
        return if (request.flow?.id != null && request.flow?.version != null && request.flow?.stepId != null) {
            when (request.isConditionalFlowAction) {
                true -> {
                    PLYLogger.internalLog("Fetching conditional flow step: from step ${request.flow?.stepId} with action ${request.flowActionId} for flow ${request.flow?.id} and version ${request.flow?.version}")
                    PLYManager.paywallRepository.getPresentationForFlowAction(
                        flowId = request.flow?.id!!,
                        flowStepId = request.flow?.stepId!!,
                        flowActionId = request.flowActionId,
                        flowVersion = request.flow?.version!!,
                        userAttributes = userAttributes,
                        builtInAttributes = builtInAttributes,
                    )
                }

                else -> {
                    // The unconditional step sends no attributes and uses that method's default
                    // async = true, not the caller's async.
                    getUnconditionalFlowStep(
                        request.flow?.id!!,
                        request.flow?.stepId!!,
                        request.flowActionId,
                        request.flow?.version!!
                    )
                }
            }
        } else if (request.flowId != null) {
            PLYLogger.d("Fetching initial presentation of flow ${request.flowId}")
            PLYManager.apiService.getPresentationForFlow(
                flowId = request.flowId,
                displayModeOverride = displayModeOverride
            )
        } else if (request.eventId != null && request.campaignIds.isNotEmpty()) {
            PLYLogger.d("Fetching presentation for event ${request.eventId}")
            PLYLogger.d("Campaigns: ${request.campaignIds}")
            PLYLogger.d("UserAttributes: $userAttributes")
            PLYLogger.d("BuiltInAttributes: $builtInAttributes")
            if (request.isCustomEvent) {
                // Custom events also send customEventProperties; the standard event call below has
                // no properties argument.
                PLYManager.paywallRepository.getPresentationForCustomEvent(
                    identifier = request.eventId,
                    userAttributes = userAttributes,
                    builtInAttributes = builtInAttributes,
                    campaigns = request.campaignIds,
                    properties = request.customEventProperties,
                    async = async,
                    displayModeOverride = displayModeOverride
                )
            } else {
                PLYManager.paywallRepository.getPresentationForEvent(
                    identifier = request.eventId,
                    userAttributes = userAttributes,
                    builtInAttributes = builtInAttributes,
                    campaigns = request.campaignIds,
                    async = async,
                    displayModeOverride = displayModeOverride
                )
            }
        } else if (request.presentationId == null && request.placementId != null) {
            PLYLogger.d("Fetching presentation for placement ${request.placementId}")
            PLYLogger.d("UserAttributes: $userAttributes")
            PLYLogger.d("BuiltInAttributes: $builtInAttributes")
            // isTypedPaywallSupported is fixed to true on the placement path only.
            PLYManager.paywallRepository.getPresentationForPlacement(
                placementId = request.placementId,
                userAttributes = userAttributes,
                builtInAttributes = builtInAttributes,
                isTypedPaywallSupported = true,
                async = async,
                displayModeOverride = displayModeOverride
            )
        } else {
            PLYManager.apiService.getPresentation(
                presentationId = request.presentationId,
                productId = request.productId,
                planId = request.planId,
                async = async,
                queryOptions = request.queryOptions,
                displayModeOverride = displayModeOverride
            )
        }
    }

    /**
     * Collects plans depth-first from the root component, in component order. Duplicate plans are
     * kept.
     */
    internal suspend fun fetchAllPlans(presentation: io.fenteno.models.Presentation): List<PLYPlan> {
        val plans = mutableListOf<PLYPlan>()
        val rootComponent = presentation.rootComponent()
        findPlan(rootComponent, plans)
        return plans.toList()
    }

    /**
     * A Label adds at most one plan. The Scroll branch is tested before ParentComponent, so a
     * Scroll is walked only through its single child. Any other component adds nothing.
     */
    private suspend fun findPlan(root: Component, list: MutableList<PLYPlan>) {
        when (root) {
            is Label -> {
                root.plan()?.let { list.add(it) }
            }
            is Scroll -> {
                findPlan(root.child, list)
            }
            is ParentComponent -> {
                root.components().forEach { child ->
                    findPlan(child, list)
                }
            }
            else -> Unit
        }
    }

    /**
     * Per-display state is cleared before the flow listener is notified, and onDisplayed runs
     * later in fentenoScope. A sessionStarted call made before this method would have its plans
     * cleared here.
     */
    internal fun presentationDisplayed(presentation: PLYPresentationBase.Loaded) {
        PLYEvent.fromDeeplink = false
        PLYSessionManager.displayedStartedAt = Date()
        PLYEvent.clearPlans()
        PLYEvent.carousels.clear()

        PLYPresentationViewController.flowListener?.onPresentationReady(presentation)

        fentenoScope.launch {
            PLYPresentationEventLifecycle.onDisplayed(presentation)
        }
    }

    /**
     * Records the presentation that presentationClosed compares against. It also seeds PLYEvent
     * with each plan's vendor id, offer id and default flag.
     */
    fun sessionStarted(presentation: PLYPresentationBase.Loaded) {
        PLYSessionManager.lastDisplayedPresentation = presentation
        PLYEvent.contentId = PLYStoreManager.contentId
        presentation.plans.forEach { plan ->
            PLYEvent.addPlan(
                plan.planVendorId,
                plan.storeOfferId,
                plan.default
            )
        }
    }

    internal fun presentationClosed(presentation: PLYPresentationBase.Loaded) {
        val lastDisplayedPresentation = PLYSessionManager.lastDisplayedPresentation
        // Closing a presentation whose screenId differs from the last displayed one emits no event
        // and leaves the session state untouched.
        if (lastDisplayedPresentation?.screenId != presentation.screenId) return
        PLYEventManager.newEvent(PLYEvent.PresentationClosed(presentation))

        sessionClosed()
    }

    /**
     * Repeats the reset done in presentationDisplayed and also clears contentId and
     * displayedStartedAt. lastDisplayedPresentation is left unchanged.
     */
    internal fun sessionClosed() {
        PLYEvent.fromDeeplink = false
        PLYEvent.contentId = null
        PLYSessionManager.displayedStartedAt = null
        PLYEvent.clearPlans()
        PLYEvent.carousels.clear()
    }

    /**
     * Returns false before initialization, whatever the theme is.
     */
    internal fun isDarkModeEnabled(): Boolean {
        if (!PLYManager.isInitialized()) return false

        // The preview theme wins only when the preview is enabled; otherwise currentThemeMode
        // applies.
        val themeMode = PLYPresentationViewController.current?.presentation?.preview()
            ?.takeIf { it.enabled }
            ?.themeMode
            ?: currentThemeMode

        return when (themeMode) {
            PLYThemeMode.DARK -> true
            PLYThemeMode.LIGHT -> false
            PLYThemeMode.SYSTEM -> {
                // With no context the mode is 0, so masking with UI_MODE_NIGHT_MASK never equals
                // UI_MODE_NIGHT_YES and the result is false.
                val currentNightMode =
                    PLYManager.safeContext?.resources?.configuration?.uiMode ?: 0
                (currentNightMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            }
        }
    }

    /**
     * When the controller has no outcome, a default one is used. A missing purchase result becomes
     * CANCELLED, and a non-null presentation argument overrides the outcome's presentation. If
     * both the callback and defaultCallbackDismissHandler are null, nothing is invoked.
     */
    internal fun sendResultCallback(
        callback: ((PLYPresentationOutcome) -> Unit)?,
        presentation: PLYPresentationBase.Loaded? = null
    ) {
        val result = PLYPresentationViewController.consumeOutcome()
            ?: PLYPresentationOutcome()

        val resultPresentation = presentation ?: result.presentation
        val resultPurchase = result.purchaseResult ?: PLYPurchaseResult.CANCELLED
        val resultOutcome = result.copy(presentation = resultPresentation, purchaseResult = resultPurchase)

        (callback ?: PLYPresentationViewController.defaultCallbackDismissHandler)?.invoke(resultOutcome)
    }

    /**
     * With invalidateCache true, registry entries under the request, presentation and placement
     * ids are removed. With false, they stay. In both cases the callback becomes the request's
     * resultHandler and the request is stored in requestLoaded.
     */
    internal fun configureNewPresentation(request: PLYPresentationRequest, invalidateCache: Boolean = true, callback: ((PLYPresentationOutcome) -> Unit)?) {
        if (invalidateCache) {
            PresentationRegistry.remove(
                request.requestId,
                request.presentationId,
                request.placementId
            )
        }

        request.resultHandler = callback
        requestLoaded = request
    }

    @TestOnly
    internal suspend fun getTestPresentation(assets: AssetManager, file: String): Pair<io.fenteno.models.Presentation, HashMap<String, Long>?> {
        // Load products before reading the template
        PLYProductsManager.allProducts(false)

        val presentation = openPresentationFromAssets(assets, file) ?: run {
            PLYLogger.w("No presentation found for $file")
            throw PLYError.ProductNotFound
        }

        // This locale is replaced in enrichPresentation, which splits the tag into language and
        // country.
        PLYManager.setLocale(Locale(presentation.language ?: "en"))

        // The template is registered without a step key, so the flow-step lookup in
        // getPresentation never returns it.
        PresentationRegistry.register(presentation)

        return Pair(presentation, null)
    }

    @TestOnly
    internal fun openPresentationFromAssets(assets: AssetManager, file: String): io.fenteno.models.Presentation? =
        // The open is inside the try too, so a missing template gives null like an unreadable one.
        try {
            // The JSON is decoded as the same wrapper the API returns, so template files follow
            // the API response shape. A wrapper with a null presentation also yields null.
            assets.open("templates/$file").use { inputStream ->
                val json = inputStream.readBytes().toString(Charsets.UTF_8)

                PLYJsonProvider.json.decodeFromString(PresentationResponseWrapper.serializer(), json)
                    .let { it.presentation?.toDomain() }
            }
        } catch (t: Throwable) {
            // Every throwable, including decoding errors, is logged at ERROR level and turned into
            // null. getTestPresentation then turns that null into ProductNotFound.
            PLYLogger.internalLog(t.message ?: "Open presentation from assets failed", t, LogLevel.ERROR)
            null
        }

    /**
     * The registry key of the flow step that [request] asks for when it is an unconditional one:
     * the step it comes from and the action run there. Null for any other request.
     */
    private fun unconditionalStepKey(request: PLYPresentationRequest): StepActionKey? {
        // Any missing field or a conditional action yields null, which register receives when the
        // presentation has no step key.
        val flow = request.flow ?: return null
        if (request.isConditionalFlowAction) return null
        val flowId = flow.id ?: return null
        val stepId = flow.stepId ?: return null
        val version = flow.version ?: return null
        return StepActionKey(flowId, stepId, request.flowActionId, version)
    }

    /**
     * Called only from the unconditional branch. It goes straight to apiService without user or
     * built-in attributes, unlike the conditional path, which goes through paywallRepository.
     */
    private suspend fun getUnconditionalFlowStep(
        flowId: String,
        flowStepId: String,
        flowActionId: String?,
        flowVersion: String,
        async: Boolean = true
    ): Response<PresentationResponseWrapper> {
        PLYLogger.internalLog("Fetching non-conditional flow step from network: from step $flowStepId with action $flowActionId for flow $flowId and version $flowVersion")
        return PLYManager.apiService.getPresentationForFlowAction(
            flowId = flowId,
            stepId = flowStepId,
            flowActionId = flowActionId,
            version = flowVersion,
            async = async
        )
    }
}
