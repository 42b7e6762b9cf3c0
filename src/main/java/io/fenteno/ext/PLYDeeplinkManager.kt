package io.fenteno.ext

import android.app.Activity
import android.content.Intent
import android.net.Uri

import androidx.annotation.VisibleForTesting

import io.fenteno.billing.redemption.RedemptionTrigger
import io.fenteno.common.fentenoScope
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.presentation.fetchAsyncPresentationInternal
import io.fenteno.models.presentation.PLYPresentationRequest

import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object PLYDeeplinkManager {

    const val TRIGGER_EVENT_SEGMENT = "trigger_event"
    const val TRIGGER_CUSTOM_EVENT_SEGMENT = "trigger_custom_event"
    private const val REDEEM_SEGMENT = "redeem"

    // Caps the queue: when it is full, the OLDEST entry is dropped rather than growing without limit.
    private const val MAX_QUEUE_SIZE = 50

    /**
     * waitingList and pending are only changed while holding the waitingList monitor. pending
     * keeps one key per queued or dispatching link.
     */
    internal val waitingList: MutableList<PLYDeepLink> = mutableListOf()

    private val dispatchMutex = Mutex()
    private var hostActivity: WeakReference<Activity>? = null

    // Dedup keys of every deeplink already in flight (queued or being loaded/displayed). Includes
    // the trigger_custom_event sub-path properties so two distinct properties sets aren't dropped.
    @VisibleForTesting
    internal val pending: MutableMap<String, PLYDeepLink> = LinkedHashMap()

    /**
     * Clears the in-flight queue/dedup set and drops the host-[Activity] reference.
     */
    fun reset() {
        // hostActivity is cleared outside the monitor.
        synchronized(waitingList) {
            waitingList.clear()
            pending.clear()
        }
        hostActivity = null
    }

    /**
     * Whether [uri] is a Fenteno deeplink: its host is `ply` or one of its path segments is `ply`.
     */
    internal fun isFentenoUri(uri: Uri): Boolean = try {
        "ply".equals(uri.host, ignoreCase = true) || uri.pathSegments.contains("ply")
    } catch (e: Exception) {
        false
    }

    /**
     * Whether a deeplink carries the `preview=1` query flag. A preview deeplink is rendered as a
     * preview and is eligible to dispatch even when deeplink handling was never enabled.
     */
    private fun isPreviewDeeplink(deeplink: Uri): Boolean =
        try { deeplink.getQueryParameter("preview") == "1" } catch (e: Exception) { false }

    /**
     * Marks [deepLink] as no longer in flight (fully dispatched/displayed or dropped), freeing its
     * dedup slot so the same deeplink can be re-entered later.
     */
    private fun release(deepLink: PLYDeepLink) {
        synchronized(waitingList) {
            // This removes every key mapped to this exact instance, matched by identity rather
            // than equality.
            pending.entries.removeAll { it.value === deepLink }
        }
    }

    /**
     * Stable in-flight dedup key. Includes the `trigger_custom_event` `/key=value` path properties so
     * two distinct custom-event property sets are not coalesced onto one key.
     */
    @VisibleForTesting
    internal fun dedupKey(deeplink: Uri, customEventProperties: Map<String, Any?>?): String {
        // A null or empty map gives the bare URI string. Sorting makes the key independent of map
        // order. For example, properties {b=2, a=1} give "<uri>#a=1,b=2".
        if (customEventProperties.isNullOrEmpty()) return deeplink.toString()
        return customEventProperties.entries
            .sortedBy { it.key }
            .joinToString(prefix = "$deeplink#", separator = ",") { "${it.key}=${it.value}" }
    }

    // Public API
    fun handle(deeplink: Uri, activity: Activity? = null): Boolean =
        handle(deeplink = deeplink, activity = activity, customEventProperties = null)

    /**
     * Synchronous deeplink entry point. Non-fenteno URIs return [false] immediately WITHOUT
     * signalling [PLYSessionManager] (the host must keep routing them). For a fenteno deeplink it
     * signals the intent state synchronously, parses and dedups it, then dispatches it asynchronously
     * through the queue.
     */
    internal fun handle(
        deeplink: Uri,
        activity: Activity?,
        customEventProperties: Map<String, Any>? = null,
    ): Boolean {
        // This returns before markIntentDeeplinkConsumed, so the host keeps routing the URI.
        if (!isFentenoUri(deeplink)) return false

        // Signal that we are inside the synchronous portion of the intent.
        PLYSessionManager.markIntentDeeplinkConsumed(deeplink, activity)

        // From here the intent is already marked consumed, even when the link is then rejected as
        // unparseable, unknown or a duplicate.
        val segments = plySegments(deeplink) ?: return false

        // A fenteno://ply/redeem/... link is a redemption request, not a presentation. It
        // bypasses the presentation dispatch queue entirely and hands the token to the
        // RedemptionManager, so it has no PLYDeepLink to enqueue and never touches the queue/dedup
        // machinery below.
        if (segments.firstOrNull() == REDEEM_SEGMENT) {
            // A redeem link skips clearPendingBuilderDeeplink and the dedup set, so repeated
            // redeem links are all forwarded.
            return handleRedemptionDeeplink(segments, deeplink, activity)
        }

        // preview=1 force-renders as a preview regardless of the allow flag.
        val mode = if (isPreviewDeeplink(deeplink)) PLYPresentationDisplayMode.PREVIEW
        else PLYPresentationDisplayMode.DEFAULT

        // An unknown first segment returns false and leaves any pending Builder deeplink in place.
        val link = when (segments.firstOrNull()) {
            "presentations" -> presentation(segments, deeplink, mode)
            "placements" -> placement(segments, deeplink)
            "plans" -> plan(segments, deeplink)
            "products" -> product(segments, deeplink)
            TRIGGER_CUSTOM_EVENT_SEGMENT -> customEvent(segments, deeplink, customEventProperties)
            TRIGGER_EVENT_SEGMENT -> event(segments, deeplink)
            "update_billing" -> updateBilling(deeplink)
            "flows" -> flow(segments, deeplink, mode)
            else -> null
        } ?: return false

        // The deeplink is being consumed (queued or deduped), so it must no longer be replayed as a
        // pending Builder deeplink after the next initialize().
        clearPendingBuilderDeeplink(deeplink)

        val key = dedupKey(deeplink, customEventProperties)
        // The host activity is replaced only when a link is accepted, so a duplicate never changes
        // it. There is one activity shared by every queued link.
        val accepted = synchronized(waitingList) {
            if (pending.containsKey(key)) {
                // De-dupe identical deeplinks in flight, including custom-properties sets.
                false
            } else {
                if (activity != null) {
                    hostActivity?.clear()
                    hostActivity = WeakReference(activity)
                }
                // enqueue() must run before the key is stored. Eviction releases by identity, so
                // it can only clear the evicted link's own key and never the new one. release()
                // takes the same monitor again, which is allowed because monitors are reentrant.
                enqueue(link)
                pending[key] = link
                true
            }
        }
        if (!accepted) {
            PLYLogger.internalLog("Deeplink ignored: the same deeplink is already queued or loading ($deeplink).")
            return false
        }

        // This runs outside the lock. openDeepLinks() takes the monitor itself and launches the
        // dispatch.
        openDeepLinks()
        return true
    }

    // The deeplink is now consumed (queued or deduped): drop a matching pending Builder deeplink so a
    // re-initialize can't replay it a second time.
    private fun clearPendingBuilderDeeplink(deeplink: Uri) {
        synchronized(Fenteno) {
            if (Fenteno.pendingBuilderDeeplink == deeplink) {
                Fenteno.pendingBuilderDeeplink = null
            }
        }
    }

    /**
     * The `ply/...` segments of [deeplink], or null if the URL carries no `ply` marker (a tolerated
     * drop-through). Handles both the `ply` host and the `ply` path segment forms.
     */
    private fun plySegments(deeplink: Uri): List<String>? = try {
        // This exact match is case-sensitive. A host like "PLY" is still handled by the else
        // branch, but only when no path segment is "ply".
        if (deeplink.host == "ply") {
            deeplink.pathSegments
        } else {
            val plyIndex = deeplink.pathSegments.indexOf("ply")
            // Only the segments after the first "ply" are kept. For example, the path
            // /app/ply/plans/p1 gives [plans, p1].
            if (plyIndex != -1) deeplink.pathSegments.drop(plyIndex + 1)
            else if ("ply".equals(deeplink.host, ignoreCase = true)) deeplink.pathSegments
            else null
        }
    } catch (e: Exception) {
        PLYLogger.e("Unable to parse deeplink path segments", e)
        null
    }

    /** Whether [uri] is a `fenteno://ply/redeem/...` redemption magic link. */
    internal fun isRedeemDeeplink(uri: Uri): Boolean {
        if (!isFentenoUri(uri)) return false
        return plySegments(uri)?.firstOrNull() == REDEEM_SEGMENT
    }

    /**
     * Routes a `fenteno://ply/redeem/<token>` magic link found at launch to the Redemption Module
     * with the [RedemptionTrigger.LaunchResume] trigger. Every other deeplink is left untouched.
     *
     * @return true when [deeplink] was a well-formed redemption magic link handed to the Redemption
     *   Module; false otherwise.
     */
    internal fun handleRedeemAtLaunch(deeplink: Uri): Boolean {
        if (!isFentenoUri(deeplink)) return false
        val segments = plySegments(deeplink) ?: return false
        if (segments.firstOrNull() != REDEEM_SEGMENT) return false

        return handleRedemptionDeeplink(segments, deeplink, activity = null, trigger = RedemptionTrigger.LaunchResume)
    }

    /**
     * Hand a `fenteno://ply/redeem/<token>[?auid=]` magic link to the Redemption Module so it is
     * not rendered as a paywall. A malformed path (missing token) is dropped with a warning rather
     * than crashed on. [trigger] is [RedemptionTrigger.Deeplink] for a runtime deeplink and
     * [RedemptionTrigger.LaunchResume] for a deeplink routed at launch.
     *
     * @return true when the token was handed to the Redemption Module, false for a malformed link.
     */
    private fun handleRedemptionDeeplink(
        segments: List<String>,
        deeplink: Uri,
        activity: Activity?,
        trigger: RedemptionTrigger = RedemptionTrigger.Deeplink,
    ): Boolean {
        // The token is the segment right after "redeem", and any further segments are ignored.
        val token = segments.getOrNull(1)
        if (token.isNullOrEmpty()) {
            PLYLogger.internalLog(
                "[Redemption] ignoring malformed redemption deeplink (missing token).",
                level = LogLevel.WARN,
            )
            return false
        }
        PLYLogger.i("[Redemption] redemption deeplink detected.")
        // A blank auid is passed on as null, the same as an absent one.
        val auid = redemptionAuid(deeplink)
        PLYLogger.internalLog("[Redemption] handing off to redemption manager (auid ${if (auid != null) "present" else "absent"}).")
        PLYManager.redemptionManager.redeem(
            token = token,
            auid = auid,
            activity = activity,
            trigger = trigger,
        )
        return true
    }

    /** The `auid` query param of a redemption deeplink, or null when absent/blank. */
    private fun redemptionAuid(deeplink: Uri): String? =
        try {
            deeplink.getQueryParameter("auid")?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            null
        }

    /**
     * The deeplinks that may currently be dispatched: campaign triggers (event/custom-event) when
     * campaigns are allowed, preview deeplinks always, and other deeplinks when deeplinks are
     * allowed. While a redemption is in progress NOTHING dispatches at all — campaign triggers
     * included.
     */
    @VisibleForTesting
    internal fun eligibleDeeplinks(
        list: List<PLYDeepLink>,
        allowDeeplink: Boolean = Fenteno.allowDeeplink,
        allowCampaigns: Boolean = Fenteno.allowCampaigns,
        redemptionInProgress: Boolean = PLYManager.redemptionManager.isInProgress(),
    ): List<PLYDeepLink> {
        // A redemption in progress blocks everything, including previews and campaign triggers.
        if (redemptionInProgress) return emptyList()
        val (campaigns, others) = list.partition { isCampaignTrigger(it) }
        val campaignEligible = if (allowCampaigns) campaigns else emptyList()
        val previewEligible = others.filter { isPreview(it) }
        val deepLinkEligible = if (allowDeeplink) others.filter { !isPreview(it) } else emptyList()
        // The order sets dispatch priority, because the loop takes firstOrNull(). Campaign
        // triggers go ahead of previews, and previews go ahead of plain deeplinks, even ones
        // queued earlier. Order is first-in, first-out only within each group.
        return campaignEligible + previewEligible + deepLinkEligible
    }

    fun openDeepLinks() {
        // This check must agree with eligibleDeeplinks(). If it is looser, a loop starts and exits
        // at once; if it is stricter, eligible entries wait in the queue.
        val startProcessing = synchronized(waitingList) {
            // Warn when deeplinks are disallowed and a queued deeplink that needs them (neither a
            // campaign trigger nor a preview) is waiting.
            if (!Fenteno.allowDeeplink) {
                val hasBlockedDeeplink = waitingList.any { !isCampaignTrigger(it) && !isPreview(it) }
                if (hasBlockedDeeplink) {
                    "To enable deeplinks/campaigns, first call Fenteno.allowDeeplink = true or use the Builder method .allowDeeplink(true)."
                        .toLog("https://help.example/deeplinks", LogLevel.WARN)
                }
            }
            // While a redemption is in progress nothing is eligible, so there is nothing to dispatch
            // and the loop below must not start.
            if (PLYManager.redemptionManager.isInProgress()) false else waitingList.any { deepLink ->
                // Only open when at least one queued deeplink is eligible. Preview links force-open.
                if (isCampaignTrigger(deepLink)) {
                    Fenteno.allowCampaigns
                } else {
                    isPreview(deepLink) || Fenteno.allowDeeplink
                }
            }
        }
        if (!startProcessing) return

        // The dispatch runs in a coroutine, so handle() returns true before anything is fetched or
        // shown. Ineligible entries stay queued with their dedup slots held until a later
        // openDeepLinks() call finds them eligible.
        fentenoScope.launch {
            // Every launch takes the mutex, so only one loop drains the queue at a time. A second
            // launch that was waiting finds nothing eligible and breaks at once.
            dispatchMutex.withLock {
                while (true) {
                    // Claim the first currently-eligible entry and remove it from the queue.
                    val dispatch = synchronized(waitingList) {
                        // Eligibility is checked again on every pass because the allow flags or a
                        // redemption can change between dispatches.
                        val next = eligibleDeeplinks(waitingList).firstOrNull()
                        // Entries are removed by identity, so an equal but separate link stays
                        // queued.
                        if (next != null) waitingList.removeAll { it === next }
                        next
                    }
                    if (dispatch == null) break
                    try {
                        PLYLogger.i("Executing action $dispatch")
                        // Only Presentation, Flow and the campaign triggers go through the host
                        // uiHandler. UpdateBilling always opens directly, even when a uiHandler is
                        // set.
                        val customDeepLink = Fenteno.uiHandler != null &&
                            (dispatch is PLYDeepLink.Presentation || isCampaignTrigger(dispatch) || dispatch is PLYDeepLink.Flow)
                        if (customDeepLink) {
                            sendDeeplinkView(deeplink = dispatch)
                        } else {
                            openDeeplinkActivity(deepLink = dispatch)
                        }
                        // On the uiHandler path this frees the dedup slot when sendDeeplinkView
                        // returns. The host's invoke callback displays later, so the same deeplink
                        // can be accepted again before its screen appears.
                        release(dispatch)
                    } catch (e: CancellationException) {
                        release(dispatch)
                        throw e
                    } catch (e: Exception) {
                        // Error-isolated: drop the bad deeplink and move on to the next one.
                        PLYLogger.e("Error dispatching deeplink ${dispatch.source}; dropping it", e)
                        release(dispatch)
                    } catch (t: Throwable) {
                        release(dispatch)
                        throw t
                    }
                }
            }
        }
    }

    private fun enqueue(deepLink: PLYDeepLink) {
        // This is always called under the waitingList monitor. When the queue is full, the oldest
        // link is dropped and its dedup key freed, so it can be sent again later.
        if (waitingList.size >= MAX_QUEUE_SIZE) {
            PLYLogger.w("Deeplink queue full (50), dropping oldest entry")
            waitingList.removeFirstOrNull()?.let { release(it) }
        }
        waitingList.add(deepLink)
    }

    private fun updateBilling(deeplink: Uri): PLYDeepLink =
        PLYDeepLink.UpdateBilling(deeplink.toString())

    private fun presentation(
        segments: List<String>,
        deeplink: Uri,
        displayMode: PLYPresentationDisplayMode,
    ): PLYDeepLink? {
        if (segments.isEmpty()) return null
        val presentationId = segments.getOrNull(1)
        return PLYDeepLink.Presentation(
            presentationId = presentationId,
            placementId = null,
            productId = null,
            planId = null,
            displayMode = displayMode,
            query = queryParamsToMap(deeplink),
            source = deeplink.toString(),
        )
    }

    private fun flow(
        segments: List<String>,
        deeplink: Uri,
        displayMode: PLYPresentationDisplayMode,
    ): PLYDeepLink? {
        if (segments.isEmpty()) return null
        val flowId = segments.getOrNull(1)
        return PLYDeepLink.Flow(
            flowId = flowId,
            displayMode = displayMode,
            source = deeplink.toString(),
        )
    }

    /**
     * `trigger_event` trigger deeplink. Captures the event id and the optional `campaignIds`
     * (a comma-separated list) query parameter.
     */
    private fun event(segments: List<String>, deeplink: Uri): PLYDeepLink? {
        if (segments.isEmpty()) return null
        // A trigger without an event id is rejected, so handle() returns false.
        val eventId = segments.getOrNull(1) ?: return null
        val campaignIds = campaignIds(deeplink)
        return PLYDeepLink.Event(
            eventId = eventId,
            campaignIds = campaignIds,
            source = deeplink.toString(),
        )
    }

    /**
     * `trigger_custom_event` trigger deeplink. Captures the event id (first segment after the
     * `trigger_custom_event` marker) + optional campaign scope.
     *
     * [customEventProperties] are forwarded into the trigger request; `null`/empty when the
     * deeplink carries no properties.
     */
    private fun customEvent(
        segments: List<String>,
        deeplink: Uri,
        customEventProperties: Map<String, Any>?,
    ): PLYDeepLink? {
        if (segments.isEmpty()) return null
        val eventId = segments.getOrNull(1) ?: return null
        val campaignIds = campaignIds(deeplink)
        return PLYDeepLink.CustomEvent(
            eventId = eventId,
            campaignIds = campaignIds,
            source = deeplink.toString(),
            customEventProperties = customEventProperties,
        )
    }

    /**
     * A value of "a,b" gives [a, b]. Parts are not trimmed, and an empty parameter gives a single
     * empty string.
     */
    private fun campaignIds(deeplink: Uri): List<String> =
        deeplink.getQueryParameter("campaignIds")?.split(",") ?: emptyList()

    private fun placement(segments: List<String>, deeplink: Uri): PLYDeepLink? {
        if (segments.isEmpty()) return null
        val placementId = segments.getOrNull(1)
        // No displayMode or query is passed for placements.
        return PLYDeepLink.Presentation(
            presentationId = null,
            placementId = placementId,
            productId = null,
            planId = null,
            source = deeplink.toString(),
        )
    }

    private fun product(segments: List<String>, deeplink: Uri): PLYDeepLink? {
        if (segments.isEmpty()) return null
        val productId = segments.getOrNull(1)
        // The optional third segment selects a presentation for the product.
        val presentationId = segments.getOrNull(2)
        // Unlike plan(), a product link needs a non-empty id.
        if (productId.isNullOrEmpty()) return null
        return PLYDeepLink.Presentation(
            presentationId = presentationId,
            placementId = null,
            productId = productId,
            planId = null,
            source = deeplink.toString(),
        )
    }

    private fun plan(segments: List<String>, deeplink: Uri): PLYDeepLink? {
        if (segments.isEmpty()) return null
        val planId = segments.getOrNull(1)
        val presentationId = segments.getOrNull(2)
        return PLYDeepLink.Presentation(
            presentationId = presentationId,
            placementId = null,
            productId = null,
            planId = planId,
            source = deeplink.toString(),
        )
    }

    // Translate a queued deeplink into the request the presentation layer fetches.
    // A trigger deeplink maps to its event id + campaignIds (plus properties for a custom event);
    // Update Billing has no catalog query and maps to an empty request.
    private fun toRequest(link: PLYDeepLink): PLYPresentationRequest = when (link) {
        is PLYDeepLink.Presentation -> PLYPresentationRequest(
            placementId = link.placementId,
            presentationId = link.presentationId,
            productId = link.productId,
            planId = link.planId,
            queryOptions = link.query
        )
        is PLYDeepLink.Event -> PLYPresentationRequest(
            eventId = link.eventId,
            campaignIds = link.campaignIds
        )
        is PLYDeepLink.CustomEvent -> PLYPresentationRequest(
            eventId = link.eventId,
            campaignIds = link.campaignIds,
            isCustomEvent = true,
            customEventProperties = link.customEventProperties
        )
        is PLYDeepLink.Flow -> PLYPresentationRequest(flowId = link.flowId)
        else -> PLYPresentationRequest()
    }

    private fun resolveDisplayMode(link: PLYDeepLink): PLYPresentationDisplayMode =
        when (link) {
            is PLYDeepLink.Presentation -> link.displayMode
            else -> PLYPresentationDisplayMode.DEFAULT
        }

    // Campaign-driven trigger deeplinks (dedicated trigger_event / trigger_custom_event marker).
    private fun isCampaignTrigger(link: PLYDeepLink): Boolean =
        link is PLYDeepLink.Event || link is PLYDeepLink.CustomEvent

    // A preview deeplink (presentation or flow carrying preview=1): force-opens even when
    // allowDeeplink is false.
    private fun isPreview(link: PLYDeepLink): Boolean = when (link) {
        is PLYDeepLink.Presentation -> link.displayMode == PLYPresentationDisplayMode.PREVIEW
        is PLYDeepLink.Flow -> link.displayMode == PLYPresentationDisplayMode.PREVIEW
        else -> false
    }

    /**
     * True when a campaign trigger's screen must NOT be displayed because campaigns were disallowed
     * while its request was in flight. Non-campaign deeplinks are always allowed.
     */
    private fun isCampaignRevokedInFlight(deepLink: PLYDeepLink): Boolean {
        // This reads the privacy manager's current state at display time, not
        // Fenteno.allowCampaigns.
        if (!isCampaignTrigger(deepLink)) return false
        return if (PLYManager.privacyManager.disallowCampaigns()) {
            PLYLogger.internalLog(
                "Campaigns purpose was revoked while the trigger request was in flight; the screen is not displayed."
            )
            true
        } else {
            false
        }
    }

    /**
     * Fetch the presentation for [deeplink], emit the `DeepLinkOpened` event, then hand the
     * [PLYPresentationBase.Loaded] to the host `uiHandler`, whose callback displays it. A failed
     * fetch is logged and the deeplink is dropped.
     */
    @VisibleForTesting
    internal suspend fun sendDeeplinkView(deeplink: PLYDeepLink) {
        val presentationLoaded = try {
            val request = toRequest(deeplink)
            val displayMode = resolveDisplayMode(deeplink)
            Fenteno.fetchAsyncPresentationInternal(request, displayMode)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            PLYLogger.e("Error fetching presentation for deeplink ${deeplink.source}; dropping it", e)
            null
        } ?: return // fetch failed: drop, no DeepLinkOpened, no host call

        // Campaigns were disallowed while the request was in flight: bail before telemetry.
        if (isCampaignRevokedInFlight(deeplink)) return

        // This is emitted before the host is called, whether or not the host ever calls invoke.
        PLYEventManager.newEvent(PLYEvent.DeepLinkOpened(deeplink.source, presentationLoaded))

        // Called by the host to display the presentation; it runs outside of dispatchMutex.
        val invoke: () -> Unit = {
            fentenoScope.launch {
                // A non-null presentationLoaded skips both the second fetch and the second
                // DeepLinkOpened.
                openDeeplinkActivity(
                    deepLink = deeplink,
                    presentationLoaded = presentationLoaded,
                )
            }
        }

        // If uiHandler has become null since dispatch began, nothing is shown, but DeepLinkOpened
        // has already been sent.
        Fenteno.uiHandler?.onPresentation(presentationLoaded, invoke)
    }

    @VisibleForTesting
    internal suspend fun openDeeplinkActivity(
        deepLink: PLYDeepLink,
        presentationLoaded: PLYPresentationBase.Loaded? = null,
    ) {
        var presentation: PLYPresentationBase.Loaded? = presentationLoaded
        var uiViewType: PLYUIViewType? = null
        // UpdateBilling skips the fetch and keeps uiViewType null.
        if (deepLink is PLYDeepLink.Presentation ||
            deepLink is PLYDeepLink.Flow ||
            deepLink is PLYDeepLink.Event ||
            deepLink is PLYDeepLink.CustomEvent
        ) {
            if (presentation == null) {
                try {
                    val request = toRequest(deepLink)
                    val displayMode = resolveDisplayMode(deepLink)
                    presentation = Fenteno.fetchAsyncPresentationInternal(request, displayMode)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    PLYLogger.e("Error fetching presentation", e)
                    return
                }
            }
            // A DEACTIVATED or CLIENT presentation returns before DeepLinkOpened. A null
            // presentation falls through, so the event is sent with null and nothing is displayed.
            if (presentation?.type == PLYPresentationType.DEACTIVATED || presentation?.type == PLYPresentationType.CLIENT) {
                return
            }
            uiViewType =
                when (deepLink) {
                    is PLYDeepLink.Presentation -> PLYUIViewType.PRESENTATION
                    is PLYDeepLink.Event,
                    is PLYDeepLink.CustomEvent -> PLYUIViewType.EVENT_PRESENTATION
                    is PLYDeepLink.Flow -> PLYUIViewType.FLOW
                    else -> null
                }
        }

        // Signal DeepLinkOpened only when openDeepLinks() is the entry (presentationLoaded == null).
        // sendDeeplinkView already emitted its own DeepLinkOpened before forwarding the loaded
        // object; emitting again here would double-count.
        if (isCampaignRevokedInFlight(deepLink)) return
        if (presentationLoaded == null) {
            PLYEventManager.newEvent(PLYEvent.DeepLinkOpened(deepLink.source, presentation))
        }

        // This prefers the last accepted host activity and falls back to safeContext.
        val context = hostActivity?.get() ?: PLYManager.safeContext
        if (deepLink is PLYDeepLink.UpdateBilling) {
            // Update Billing has no Fenteno paywall: it opens its intent URL directly.
            PLYManager.safeContext?.let {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink.intentUrl))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                it.startActivity(intent)
            }
        } else {
            // The flag is set before display(), so code reached from display() sees it.
            PLYEvent.fromDeeplink = true
            context?.let { presentation?.display(it) }
        }
    }

    /**
     * Converts the query parameters of a URI into a map. Everything after the first `?` and
     * before the first `#` is parsed as key-value pairs. A key without a value maps to an empty
     * string.
     */
    internal fun queryParamsToMap(deeplink: Uri): Map<String, String> =
        try {
            // The raw query is split before decoding, so an encoded "&" or "=" inside a value does
            // not split it. For example, a=1&b=x%3Dy&c gives {a=1, b=x=y, c=""}.
            val query = deeplink.encodedQuery
            if (query != null) {
                query
                    .split("&")
                    .filter { it.isNotBlank() }
                    .associate { param ->
                        val kv = param.split("=", limit = 2)
                        val keyDecoded = Uri.decode(kv[0])
                        val valueDecoded = if (kv.size > 1) Uri.decode(kv[1]) else ""
                        keyDecoded to valueDecoded
                    }
            } else {
                emptyMap()
            }
        } catch (e: Exception) {
            PLYLogger.e("Error parsing deeplink query parameters", e)
            emptyMap()
        }
}
