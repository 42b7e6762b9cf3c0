/*
 * Queues analytics events in two persisted channels, one for SDK events and one for custom events,
 * and sends them to the analytics backend in batches. newEvent checks per-session send limits,
 * notifies the listener, stores tracked events, feeds campaigns and user data, and then calls
 * flushChannel. flushChannel sends at once when the event is high priority or a stored backlog was
 * just loaded, then starts that channel's periodic loop. The loop retries with a growing interval
 * and ends after two empty checks in a row. Process start flushes both channels, and process stop
 * cancels their loops.
 */
package io.fenteno.managers

import android.os.Handler
import android.os.Looper
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.fentenoScope
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.internal.util.DateUtils
import io.fenteno.network.AnalyticsService
import io.fenteno.network.EventDto
import io.fenteno.network.EventResponse
import io.fenteno.network.PLYAnalyticsRepository
import io.fenteno.network.PLYJsonProvider
import io.fenteno.network.toEventDto
import io.fenteno.storage.PLYEventStorage
import io.fenteno.storage.userData.PLYUserDataStorage
import retrofit2.Response
import java.util.Date
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.max
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object PLYEventManager : PLYCoroutineScope, DefaultLifecycleObserver {
    /**
     * With the value 2, the periodic loop ends on the second empty check in a row.
     */
    private const val MAX_CONSECUTIVE_EMPTY_QUEUE_COUNT = 2
    /**
     * Built on first use, so the PLYManager interceptors and context must be ready by the first
     * send.
     */
    private val analyticsService by lazy {
        AnalyticsService(
            PLYManager.networkInterceptor,
            PLYManager.analyticsInterceptor,
            PLYManager.debugInterceptor.floconInterceptor(),
            PLYManager.debugInterceptor.chuckerInterceptor(PLYManager.requireContext()),
            PLYJsonProvider.json,
        )
    }

    private val analyticsRepository: PLYAnalyticsRepository by lazy {
        PLYAnalyticsRepository(analyticsService)
    }

    /**
     * All launches below run under this SupervisorJob, so a failing child does not cancel the
     * other channel's loop or flushes.
     */
    override val job: CompletableJob = SupervisorJob()

    /**
     * Configuration is read through lambdas instead of being copied here. The stored queue holds
     * ten times the batch size, so a batch size of 20 allows 200 stored events.
     */
    internal val sdkChannel = EventChannel(
        id = "sdk",
        storageProvider = {
            PLYEventStorage(
                context = PLYManager.safeContext,
                scope = fentenoScope,
                maxQueueSize = PLYManager.configuration.eventsBatchMaxSize * 10,
                serializer = EventDto.serializer(),
                preferencesName = PLYEventStorage.EVENTS_PREFERENCES_NAME,
            )
        },
        batchMaxSizeProvider = { PLYManager.configuration.eventsBatchMaxSize },
        minIntervalProvider = { PLYManager.configuration.eventsBatchMinInterval },
        maxIntervalProvider = { PLYManager.configuration.eventsBatchMaxInterval },
        sendBatch = { events, retryCount, backlogSize, currentInterval, oldest ->
            analyticsRepository.sendEvents(events, retryCount, backlogSize, currentInterval, oldest)
        },
    )

    /**
     * Same setup as sdkChannel, but it uses its own preferences file, its own configuration values
     * and the custom-events endpoint.
     */
    internal val customChannel = EventChannel(
        id = "custom",
        storageProvider = {
            PLYEventStorage(
                context = PLYManager.safeContext,
                scope = fentenoScope,
                maxQueueSize = PLYManager.configuration.customEventsBatchMaxSize * 10,
                serializer = EventDto.serializer(),
                preferencesName = PLYEventStorage.CUSTOM_EVENTS_PREFERENCES_NAME,
            )
        },
        batchMaxSizeProvider = { PLYManager.configuration.customEventsBatchMaxSize },
        minIntervalProvider = { PLYManager.configuration.customEventsBatchMinInterval },
        maxIntervalProvider = { PLYManager.configuration.customEventsBatchMaxInterval },
        sendBatch = { events, retryCount, backlogSize, currentInterval, oldest ->
            analyticsRepository.sendCustomEvents(events, retryCount, backlogSize, currentInterval, oldest)
        },
    )

    /**
     * A new list is built on each read, and onStart flushes the channels in this order.
     */
    internal val channels: List<EventChannel> get() = listOf(sdkChannel, customChannel)

    /**
     * Counts, per event name, how many times canTriggerEvent has accepted that event; access is
     * synchronized on the map itself.
     */
    internal val eventsTriggered = hashMapOf<String, Int>()

    /**
     * Kept so that the next onStart or onStop can cancel a flush that is still running.
     */
    @VisibleForTesting
    internal var foregroundFlushJob: Job? = null

    /**
     * User attributes and the session map are attached only when carriesAttributes says so; the
     * priority flag is passed to storage unchanged.
     */
    internal fun enqueueEvent(event: PLYEvent, channel: EventChannel, isHighPriorityEvent: Boolean) {  
        if(carriesAttributes(event, PLYManager.configuration.userAttributesTrackedEvents))
            channel.storage.addEvent(event.toEventDto(PLYUserDataStorage.userAttributes, PLYSessionManager.sessionStorageToMap()), isHighPriorityEvent)
        else channel.storage.addEvent(event.toEventDto(), isHighPriorityEvent)
    }

    /**
     * Lifecycle observers must be added on the main thread, so registration is posted to the main
     * looper and happens after init returns.
     */
    init {
        val main = Handler(Looper.getMainLooper())
        main.post { ProcessLifecycleOwner.get().lifecycle.addObserver(this) }
    }

    /**
     * Runs on Dispatchers.Default and returns the launched Job; every step below runs in order
     * inside that coroutine.
     */
    fun newEvent(event: PLYEvent) = launch(Dispatchers.Default) {
        PLYLogger.d("Event ${event.name} - ${event.id}")
        PLYLogger.d(event.properties.toString())

        // The counter is raised here, before tracking or privacy checks, so events that are never
        // stored still use up their per-session count.
        if (!canTriggerEvent(event)) {
            PLYLogger.d("Max send count per session reached, event ${event.name} - ${event.id} will not be processed.")
            return@launch
        }

        // AppInstalled reaches the listener and campaigns only when its creation date is today; a
        // missing date gives false. All other events always pass.
        val triggerEvent = if (event is PLYEvent.AppInstalled) {
            val eventCreateDate = event.properties.eventCreatedAt?.let { DateUtils.toDate(it) }
            eventCreateDate != null && DateUtils.isSameDay(eventCreateDate, Date())
        } else true

        // The listener is called on the main thread, and this coroutine waits for it before
        // enqueuing anything.
        withContext(Dispatchers.Main) {
            // custom events are not forwarded to the event listener
            if(triggerEvent && event !is PLYEvent.Custom){
                Fenteno.eventListener?.onEvent(event)
            }
        }

        val isHighPriorityEvent = PLYManager.configuration.highPriorityEvents.contains(event.name)
        val isCustom = event is PLYEvent.Custom
        val channel = if (isCustom) customChannel else sdkChannel

        // Either list may be null; with null, the contains check below is not true and nothing is
        // enqueued.
        val trackedEventsNames = if (isCustom) {
            PLYManager.storage.trackedCustomEvents
        } else {
            PLYManager.storage.trackedEvents
        }

        // The warning only logs; the event still reaches campaigns and user data.
        if (isCustom && trackedEventsNames?.contains(event.name) != true && !PLYManager.privacyManager.disallowAnalytics()) {
            PLYLogger.w("Custom event \"${event.name}\" ignored: it does not match any custom event enabled for this app. Check its spelling and case in the Fenteno Console, and that the SDK has been loaded loaded successfully.")
        }

        // The channel's stored events are loaded before its first event is added: adding saves the
        // queue, which would otherwise overwrite the events stored by the previous process. No
        // wait here, so the listener, campaigns and user data are not held back.
        var restoredFromStorage = false
        // restoredFromStorage is true only when the queue is already non-empty right after
        // loadEvents; unlike loadEventsInStorage, there is no delay here.
        if (!channel.storage.eventsLoaded) {
            PLYLogger.d("Loading stored ${channel.id} events")
            channel.storage.loadEvents()
            restoredFromStorage = channel.storage.eventsQueue.isNotEmpty()
        }

        // Events are stored only when their name is tracked and analytics are allowed.
        if (trackedEventsNames?.contains(event.name) == true && !PLYManager.privacyManager.disallowAnalytics()) {
            if (event is PLYEvent.Custom) {
                // The lock keeps the enqueue and the user-data update of one custom event from
                // interleaving with those of another custom event processed at the same time.
                customEventMutex.withLock {
                    enqueueEvent(event, channel, isHighPriorityEvent)
                    PLYUserDataStorage.onCustomEventTracked(
                        eventName = event.name,
                        date = DateUtils.getCurrentDate(),
                    )
                }
            } else {
                enqueueEvent(event, channel, isHighPriorityEvent)
            }
        }

        if (triggerEvent) {
            val triggers = PLYManager.configuration.triggers
            val campaigns = PLYManager.configuration.campaigns
            PLYCampaignManager.processEvent(event, triggers, campaigns)
        }

        val now = DateUtils.getCurrentDate()
        // Both updates for PRESENTATION_VIEWED use the same timestamp, now.
        when (event.name) {
            "PRESENTATION_VIEWED" -> {
                // Single conversion — both consumers read from the same eventFacts.
                val facts = event.toEventFacts()
                PLYUserDataStorage.onPresentationDisplayed(facts, now)
                PLYUserDataStorage.onCampaignDisplayed(facts, now)
            }
            "PRESENTATION_CLOSED" -> PLYUserDataStorage.onPresentationClosed(event.toEventFacts(), now)
        }

        // A flush runs for every event, including ones that were not enqueued. Events restored from
        // storage above are sent at once, as flushChannel does for the ones it loads itself.
        flushChannel(channel, isHighPriorityEvent || restoredFromStorage)
    }

    internal fun clearCustomEvents() {
        customChannel.storage.clear()
    }

    /**
     * The second argument means "send now"; otherwise a send happens only if this call itself
     * loads a non-empty stored queue.
     */
    internal suspend fun flushChannel(
        channel: EventChannel,
        isHighPriorityEvent: Boolean,
    ) {
        // Loading runs only once per channel. When newEvent has already loaded the queue, this is
        // false and no immediate send happens.
        val hasEventsInStorage = if (!channel.storage.eventsLoaded) {
            loadEventsInStorage(channel)
        } else false

        // Send batch when the event is high priority or when we had some events in memory
        if (isHighPriorityEvent || hasEventsInStorage) {
            sendEventsBatch(channel)
        }
        // Runs after any immediate send, so the loop sees what remains in the queue.
        startPeriodicTaskIfNeeded(channel)
    }

    private fun startPeriodicTaskIfNeeded(channel: EventChannel) {
        // The check and the start share the channel's lock, so two flushes at once start one task.
        synchronized(channel) {
            // Restart periodic task only if it's not running
            if (channel.periodicTaskJob != null && channel.periodicTaskJob?.isActive == true) return
            // An empty queue starts no loop; the next flush with queued events starts one.
            if (channel.storage.eventsQueue.isNotEmpty()) {
                startPeriodicTasks(channel)
            }
        }
    }

    /**
     * Waits three seconds after loadEvents before checking the queue, so the flushChannel that
     * calls it is held back for that time as well.
     */
    internal suspend fun loadEventsInStorage(channel: EventChannel): Boolean {
        // Load events in memory
        PLYLogger.d("Loading stored ${channel.id} events")
        channel.storage.loadEvents()
        // Wait before checking the loaded queue
        delay(3000)
        return channel.storage.eventsQueue.isNotEmpty()
    }

    /**
     * Returns false without any network call when the queue is empty, and true only when the
     * server answers with success.
     */
    internal suspend fun sendEventsBatch(
        channel: EventChannel,
        currentInterval: Long = channel.minInterval,
        retryCount: Int = 0,
    ): Boolean {
        val backlog: ConcurrentLinkedQueue<EventDto>
        val batchEvents: List<EventDto>

        // The head of the queue, up to batchMaxSize events, is copied under the lock. backlog
        // stays the live queue, so its size read later can include events added during the jitter.
        synchronized(channel.storage.eventsQueue) {
            if (channel.storage.eventsQueue.isEmpty()) return false

            backlog = channel.storage.eventsQueue
            batchEvents = backlog.take(channel.batchMaxSize)
        }

        // Random jitter before sending the batch
        val randomDelay = (JITTER_MIN_MS..JITTER_MAX_MS).random()
        // Waits a random 0 to 5000 ms, both ends included.
        delay(randomDelay)

        PLYLogger.internalLog("Sending batch of ${batchEvents.size} ${channel.id} events after $randomDelay ms jitter")

        // The backlog size is the count left after this batch: a queue of 130 with a batch of 50
        // reports 80, and a shrunken queue reports 0 rather than a negative number. oldest is the
        // creation time of the event at the head of the queue.
        val response = PLYManager.network {
            channel.sendBatch(
                batchEvents,
                retryCount,
                max(backlog.size - batchEvents.size, 0),
                currentInterval,
                backlog.peek()?.properties?.eventCreatedAt,
            )
        }

        return handleNetworkResponse(channel, batchEvents, response)
    }

    /**
     * On failure nothing is removed, so the same events are sent again by a later batch.
     */
    internal fun handleNetworkResponse(
        channel: EventChannel,
        batchEvents: List<EventDto>,
        response: Response<EventResponse>
    ): Boolean {
        return if (response.isSuccessful) {
            val body = response.body()
            PLYLogger.internalLog("Successfully sent ${batchEvents.size} ${channel.id} events with ${body?.unacknowledgedEventsCount} unacknowledged events.")
            // A null body yields an empty set, so every event in the batch is removed.
            val unacknowledgedIds = body?.let { extractUnacknowledgedIds(it) } ?: emptySet()

            removeAcknowledgedEvents(channel, batchEvents, unacknowledgedIds)
            true
        } else {
            PLYLogger.e("Failed to send ${batchEvents.size} ${channel.id} events: ${response.message()}")
            false
        }
    }

    internal fun extractUnacknowledgedIds(body: EventResponse): Set<String> {
        return body.unacknowledgedEvents.map { it.eventId }.toSet()
    }

    internal fun removeAcknowledgedEvents(
        channel: EventChannel,
        batchEvents: List<EventDto>,
        unacknowledgedIds: Set<String>
    ) {
        if (batchEvents.isEmpty()) return

        // For example, a batch of 5 with 2 unacknowledged ids removes 3 events; the 2 stay queued
        // for a later batch.
        val acknowledgedEvents = batchEvents.filterNot { it.id in unacknowledgedIds }.toSet()
        channel.storage.removeEvents(acknowledgedEvents)
    }

    fun reset() {
        analyticsService.reset()
    }

    private fun shouldStopTasks(channel: EventChannel): Boolean {
        return channel.consecutiveEmptyQueueCount >= MAX_CONSECUTIVE_EMPTY_QUEUE_COUNT
    }

    /**
     * Each start resets the interval to the minimum and the retry count to 0. Intervals are in
     * seconds, so they are multiplied by 1000 for delay.
     */
    internal fun startPeriodicTasks(channel: EventChannel) {
        PLYLogger.internalLog("Starting periodic task to send ${channel.id} events with exponential backoff (${channel.minInterval} s, to ${channel.maxInterval} s)")
        channel.currentInterval = channel.minInterval
        channel.retryCount = 0

        // The periodic loop is launched in this object's scope, under the supervisor job.
        channel.periodicTaskJob = launch {
            while (isActive) {
                delay(channel.currentInterval * 1000)
                // Checked again after the sleep, so a loop cancelled during delay does not send.
                if (!isActive) return@launch

                val shouldContinue = runPeriodicIteration(channel)
                if (!shouldContinue) return@launch

                PLYLogger.internalLog("Next ${channel.id} events periodic iteration in ${channel.currentInterval} seconds.")
            }
        }
    }

    /**
     * Returns false only when the loop should end. An empty check below the limit still calls
     * sendEventsBatch, which returns false and counts as a failure. With a minimum of 10 s, the
     * next wait becomes 15 s.
     */
    internal suspend fun runPeriodicIteration(channel: EventChannel): Boolean {
        synchronized(channel.storage.eventsQueue) {
            if (channel.storage.eventsQueue.isEmpty()) {
                // The counter goes back to 0 only when a check finds the queue non-empty.
                channel.consecutiveEmptyQueueCount++
                if (shouldStopTasks(channel)) {
                    PLYLogger.internalLog("${channel.id} queue is empty for 2 consecutive iterations, stopping periodic task.")
                    // The loop cancels its own job here; returning false also ends the while loop.
                    channel.periodicTaskJob?.cancel()
                    channel.periodicTaskJob = null
                    return false
                }
            } else {
                channel.consecutiveEmptyQueueCount = 0
            }
        }

        val success = sendEventsBatch(
            channel = channel,
            currentInterval = channel.currentInterval,
            retryCount = channel.retryCount,
        )

        // A success resets retries to 0 and the interval to the minimum. Each failure adds one
        // retry and grows the interval; see nextBackoffInterval.
        channel.retryCount = if (success) 0 else channel.retryCount + 1
        channel.currentInterval = nextBackoffInterval(
            wasSuccessful = success,
            currentInterval = channel.currentInterval,
            minInterval = channel.minInterval,
            maxInterval = channel.maxInterval,
        )
        return true
    }

    /**
     * Cancels any earlier foreground flush, then flushes the channels one after the other without
     * the high-priority flag.
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        PLYLogger.d("Event batch is resumed as app is in foreground")
        foregroundFlushJob?.cancel()
        foregroundFlushJob = launch {
            for (channel in channels) {
                flushChannel(channel, isHighPriorityEvent = false)
            }
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    /**
     * Only the loops are cancelled. Queued events stay in storage, and a send in progress is
     * cancelled at its next suspension point.
     */
    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        PLYLogger.d("Event batch is stopped as app is in background")
        foregroundFlushJob?.cancel()
        foregroundFlushJob = null
        for (channel in channels) {
            channel.periodicTaskJob?.cancel()
            channel.periodicTaskJob = null
        }
    }

    /**
     * True when the event always carries attributes or its name is in the configured list.
     */
    internal fun carriesAttributes(
        event: PLYEvent,
        userAttributesTrackedEvents: List<String>,
    ): Boolean = event.alwaysCarriesAttributes ||
        userAttributesTrackedEvents.contains(event.name)

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

    /**
     * A limit of 0 or less always blocks the event, and Int.MAX_VALUE always allows it without
     * counting. With a limit of 1, the first call moves the count from 0 to 1 and returns true;
     * the second call returns false.
     */
    internal fun canTriggerEvent(event: PLYEvent): Boolean {
        val maxSendCount = event.maxSendCount
        if (maxSendCount <= 0) return false
        if (maxSendCount == Int.MAX_VALUE) return true

        synchronized(eventsTriggered) {
            val count = eventsTriggered[event.name] ?: 0
            if (count >= maxSendCount) return false
            eventsTriggered[event.name] = count + 1
            return true
        }
    }

    private const val JITTER_MIN_MS = 0L
    private const val JITTER_MAX_MS = 5_000L

    /**
     * Used only around the enqueue and the user-data update of custom events.
     */
    internal val customEventMutex = Mutex()

    /**
     * On failure the interval is multiplied by 1.5, rounded down and capped at the maximum. From
     * 20 s with a 60 s cap, failures give 30, 45, then 60, since 67.5 is capped. Any success
     * returns minInterval.
     */
    internal fun nextBackoffInterval(
        wasSuccessful: Boolean,
        currentInterval: Long,
        minInterval: Long,
        maxInterval: Long,
    ): Long = if (wasSuccessful) {
        minInterval
    } else {
        (currentInterval * 1.5).toLong().coerceAtMost(maxInterval)
    }
}
