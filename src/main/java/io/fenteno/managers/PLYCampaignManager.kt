/*
 * Decides whether an incoming event should lead to a campaign, and acts on it. processEvent defers
 * events while PLYManager.redemptionManager reports a redemption in progress. Otherwise it takes
 * the first trigger with the same name and custom flag, checks privacy, and hands off to
 * processTrigger. processTrigger keeps the trigger's campaigns that pass isEligibleForCampaign's
 * chained date and cap checks, and executeActions then either builds a ply deeplink or starts the
 * action. The deferred queue is shared state guarded by locking the list itself, and
 * drainDeferredEvents replays it, since nothing else empties it except clearDeferredEvents.
 */
package io.fenteno.managers

import android.net.Uri

import androidx.annotation.VisibleForTesting
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.start
import io.fenteno.ext.ActionType
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYDeeplinkManager
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.internal.presentation.models.Action
import io.fenteno.internal.util.toDate
import io.fenteno.models.ExposureUnit
import io.fenteno.models.FrequencyUnit
import io.fenteno.models.ImpressionUnit
import io.fenteno.models.PLYCampaign
import io.fenteno.models.PLYTrigger
import io.fenteno.storage.userData.PLYUserDataStorage

import java.util.Date

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob

internal object PLYCampaignManager : PLYCoroutineScope, DefaultLifecycleObserver {
    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling the others started under
     * the same job.
     */
    override val job: CompletableJob = SupervisorJob()

    /**
     * Holds the exact arguments of a deferred processEvent call, so a replay uses the triggers and
     * campaigns seen at defer time rather than current ones.
     */
    internal class DeferredCampaignEvent(
        val event: PLYEvent,
        val triggers: List<PLYTrigger>,
        val campaigns: List<PLYCampaign>,
    )

    // Events fired while a redemption is in progress are queued here instead of being dropped.
    // drainDeferredEvents() replays them once the redemption has settled.
    @VisibleForTesting
    internal val deferredEvents: MutableList<DeferredCampaignEvent> = mutableListOf()
    /**
     * When the queue reaches this size, deferEvent drops the oldest entry before adding, so the
     * size stays at 50.
     */
    private const val MAX_DEFERRED_EVENTS = 50

    internal fun clearDeferredEvents() {
        // Locks the same list as deferEvent and drainDeferredEvents, so a clear cannot interleave
        // with an add or a snapshot.
        synchronized(deferredEvents) {
            deferredEvents.clear()
        }
    }

    suspend fun processEvent(
        event: PLYEvent,
        triggers: List<PLYTrigger>,
        campaigns: List<PLYCampaign>,
    ) {
        // While a redemption is in progress the trigger must not fire. Events are deferred
        // (not dropped) so drainDeferredEvents() can replay them later.
        if (PLYManager.redemptionManager.isInProgress()) {
            // A replay goes back through this check, so an event drained while a redemption is
            // again in progress is simply queued again.
            deferEvent(event, triggers, campaigns)
            return
        }
        val isCustomEvent = event is PLYEvent.Custom
        // Both the custom flag and the name must match, so a custom event never fires a trigger
        // meant for a built-in event of the same name. Only the first matching trigger is used.
        val trigger = triggers.firstOrNull {
            it.customEvent == isCustomEvent && it.event == event.name
        }

        if (trigger == null) {
            logDecision(
                LogLevel.DEBUG,
                "Event ${event.name} has no matching trigger",
                reason = "no_trigger_match"
            )
            return
        }

        // The privacy check runs only after a trigger matched, so unmatched events log
        // no_trigger_match even when campaigns are disallowed.
        if (PLYManager.privacyManager.disallowCampaigns()) {
            logDecision(
                LogLevel.INFO,
                "Event ${event.name} blocked",
                reason = "campaigns_disallowed"
            )
            return
        }

        PLYLogger.internalLog("Trigger matched for event: ${event.name}")
        processTrigger(event, trigger, campaigns)
    }

    // Campaign/trigger decision log (`[Campaigns]`): one line per decision
    // naming the campaign/event and the machine reason.
    private fun logDecision(level: LogLevel, message: String, reason: String) {
        PLYLogger.log("[Campaigns] $message (reason=$reason).", logLevel = level)
    }

    /**
     * Logs the reason and returns false, so each failed check in isEligibleForCampaign yields its
     * when-branch result in one call.
     */
    private fun blockedBy(campaignId: String, reason: String): Boolean {
        logDecision(LogLevel.INFO, "Campaign $campaignId blocked", reason = reason)
        return false
    }

    private fun deferEvent(
        event: PLYEvent,
        triggers: List<PLYTrigger>,
        campaigns: List<PLYCampaign>,
    ) {
        synchronized(deferredEvents) {
            // Example: with 50 queued, the oldest is removed and the new event added, leaving 50.
            if (deferredEvents.size >= MAX_DEFERRED_EVENTS) {
                PLYLogger.internalLog(
                    "[Redemption] Campaign defer queue full (50); dropping oldest deferred event.",
                    level = LogLevel.WARN
                )
                deferredEvents.removeFirstOrNull()
            }
            deferredEvents.add(DeferredCampaignEvent(event, triggers, campaigns))
            PLYLogger.internalLog(
                "[Redemption] campaign trigger event '${event.name}' deferred during redemption (queue=${deferredEvents.size})."
            )
            // AppStarted is logged at INFO level, other deferred events at DEBUG.
            logDecision(
                if (event is PLYEvent.AppStarted) LogLevel.INFO else LogLevel.DEBUG,
                "Event ${event.name} deferred",
                reason = "redemption_pending"
            )
        }
    }

    // Replays events deferred while a redemption was in progress.
    suspend fun drainDeferredEvents() {
        // Copies and clears under the lock but replays outside it, so events deferred during the
        // replay land in the emptied list and wait for the next drain. The early return leaves the
        // function and releases the lock.
        val snapshot: List<DeferredCampaignEvent> = synchronized(deferredEvents) {
            if (deferredEvents.isEmpty()) return
            deferredEvents.toList().also { deferredEvents.clear() }
        }
        PLYLogger.internalLog(
            "[Redemption] replaying ${snapshot.size} deferred campaign trigger event(s) after settle."
        )
        // Replays run one after another in deferral order, each through the full processEvent
        // path.
        snapshot.forEach { deferred ->
            processEvent(deferred.event, deferred.triggers, deferred.campaigns)
        }
    }

    suspend fun processTrigger(
        event: PLYEvent,
        trigger: PLYTrigger,
        campaigns: List<PLYCampaign>,
    ) {
        val eventName = trigger.event
        // Returns without logging when the trigger has no event name.
        if (eventName == null) return

        // The sequence is lazy, so the eligibility checks, which read storage and log, run only
        // for campaigns listed in trigger.campaignsId. Input order is kept.
        val eligibleCampaigns: List<PLYCampaign> = campaigns.asSequence()
            .filter { trigger.campaignsId.contains(it.publicId) }
            .filter { isEligibleForCampaign(it) }
            .toList()

        if (eligibleCampaigns.isEmpty()) {
            logDecision(
                LogLevel.INFO,
                "No eligible campaign for event $eventName",
                reason = "no_eligible_campaign"
            )
            return
        }

        executeActions(event, trigger.actions, eligibleCampaigns)
    }

    suspend fun executeActions(
        event: PLYEvent,
        actions: List<Action>,
        campaigns: List<PLYCampaign>,
    ) {
        // Computed once and shared by every trigger_event action below.
        val campaignIds = campaigns.map { it.publicId }

        // Each trigger_event action sends its own deeplink with all eligible ids, while any other
        // action type is started directly.
        actions.forEach { action ->
            if (action.type == ActionType.trigger_event) {
                handleCampaignDeeplink(event, campaignIds)
            } else {
                action.start()
            }
        }
    }

    fun isEligibleForCampaign(
        campaign: PLYCampaign,
        currentDate: Date = Date(),
    ): Boolean {
        val campaignId = campaign.publicId
        val campaignEntity = PLYUserDataStorage.getCampaignEntity(campaignId)
        // A campaign with no stored entity counts as shown zero times.
        val displayCount = campaignEntity?.displayCount ?: 0

        // Checks run in this order and stop at the first failure, so only that reason is logged.
        // Each helper reads the campaign entity from storage again.
        return when {
            !isCampaignStatusActive(campaign, currentDate) ->
                blockedBy(campaignId, "not_active")

            !isWithinExposureWindow(campaign, currentDate) ->
                blockedBy(campaignId, "exposure_window")

            !isWithinImpressionCap(campaign, displayCount) ->
                blockedBy(campaignId, "impression_cap")

            !isWithinFrequencyCap(campaign, currentDate) ->
                blockedBy(campaignId, "frequency_cap")

            else -> {
                logDecision(
                    LogLevel.INFO,
                    "Campaign $campaignId is eligible",
                    reason = "eligible"
                )
                true
            }
        }
    }

    internal fun isCampaignStatusActive(
        campaign: PLYCampaign,
        currentDate: Date,
    ): Boolean {
        val startDate = campaign.startDate?.toDate()
        val endDate = campaign.endDate?.toDate()
        // Bounds are inclusive. Example: start 10:00 and end 12:00 makes 12:00 exactly active.
        // With neither date set the campaign is never active.
        return when {
            startDate != null && endDate != null -> {
                // start & (before || equal) end
                startDate <= currentDate && currentDate <= endDate
            }

            startDate == null && endDate != null -> {
                // no start but has an end
                currentDate <= endDate
            }

            startDate != null && endDate == null -> {
                // has a start but no end
                startDate <= currentDate
            }

            else -> {
                false
            }
        }
    }

    internal fun isWithinExposureWindow(
        campaign: PLYCampaign,
        currentDate: Date,
    ): Boolean {
        // Not yet shown, no first display date or no window configured all count as inside the
        // window.
        val campaignEntity = PLYUserDataStorage.getCampaignEntity(campaign.publicId) ?: return true

        // Check if campaign has been displayed before
        val firstDisplayDate = campaignEntity.firstDisplayDate?.toDate() ?: return true

        // Check if we have an exposureWindow parameter
        val exposureWindow = campaign.exposureWindow ?: return true

        return when (exposureWindow.unit) {
            ExposureUnit.SECONDS -> {
                // The window value is in seconds and is converted to milliseconds. Example: first
                // display at 1,000,000 ms with a value of 3600 gives a threshold of 4,600,000 ms.
                // A current time before the first display also fails.
                val exposureThreshold = firstDisplayDate.time + (exposureWindow.value) * 1000

                firstDisplayDate.time <= currentDate.time && currentDate.time <= exposureThreshold
            }
        }
    }

    internal fun isWithinFrequencyCap(
        campaign: PLYCampaign,
        currentDate: Date,
    ): Boolean {
        // A campaign that has never been stored passes regardless of cap.
        val campaignEntity = PLYUserDataStorage.getCampaignEntity(campaign.publicId) ?: return true
        // No frequency cap set in campaign
        val cap = campaign.frequencyCap ?: return true

        return when (cap.unit) {
            FrequencyUnit.APP_SESSIONS -> {
                // ensuring 5 app sessions passed for example
                val lastDisplayedSession = campaignEntity.lastSessionNumber
                // Example: last shown in session 3 with 8 sessions now gives 5, which passes a cap
                // of 5.
                val appSessions = PLYSessionManager.numberOfAppSessions - lastDisplayedSession

                cap.value <= appSessions
            }

            FrequencyUnit.SECONDS -> {
                // Without a recorded last display the cap does not apply.
                val lastDisplayDate = campaignEntity.lastDisplayDate?.toDate() ?: return true

                // Integer division truncates, so 59,999 ms counts as 59 seconds and a cap of 60
                // still blocks.
                val secondsElapsed = (currentDate.time - lastDisplayDate.time) / 1000
                cap.value <= secondsElapsed
            }
        }
    }

    internal fun isWithinImpressionCap(
        campaign: PLYCampaign,
        displayCount: Int,
    ): Boolean {
        val cap = campaign.impressionCap ?: return true

        return when (cap.unit) {
            ImpressionUnit.DISPLAYS -> {
                // The comparison is strict. A cap of 3 allows showing at counts 0, 1 and 2 and
                // blocks at 3.
                displayCount < cap.value
            }
        }
    }

    @VisibleForTesting
    internal fun handleCampaignDeeplink(
        event: PLYEvent,
        campaignIds: List<String>,
    ) {
        val isCustomEvent = event is PLYEvent.Custom
        // Only custom events pass properties on to the deeplink handler. All others send null.
        val customEventProperties = if (isCustomEvent) (event as PLYEvent.Custom).customProperties else null

        PLYLogger.log(
            "[Campaigns] Handling campaign for event ${event.name} (campaigns=${campaignIds.joinToString(",")}).",
            logLevel = LogLevel.INFO
        )
        // The link uses authority ply and a path of the action kind followed by the event name.
        val builder = Uri.Builder()
            .scheme("")
            .authority("ply")
            .appendPath(if (isCustomEvent) "trigger_custom_event" else "trigger_event")
            .appendPath(event.name)

        // The query parameter is left out for an empty list. Calls through processTrigger always
        // pass at least one id.
        if (campaignIds.isNotEmpty()) {
            builder.appendQueryParameter(
                "campaignIds",
                campaignIds.joinToString(",")
            )
        }

        val uri = builder.build()

        PLYDeeplinkManager.handle(
            uri,
            null,
            customEventProperties
        )
    }

    /**
     * These lifecycle callbacks only call the DefaultLifecycleObserver defaults, which do nothing.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }
}
