package io.fenteno.events

import android.os.Looper
import io.fenteno.FentenoTestKit
import io.fenteno.FentenoTestKit.idleUntil
import io.fenteno.events.EventsTestKit.fastForward
import io.fenteno.events.EventsTestKit.forgetProcessState
import io.fenteno.events.EventsTestKit.idleStill
import io.fenteno.events.EventsTestKit.names
import io.fenteno.ext.EventListener
import io.fenteno.ext.Fenteno
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYDataProcessingPurpose
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYLogging
import io.fenteno.ext.PLYMessage
import io.fenteno.managers.PLYEventManager
import io.fenteno.storage.PLYEventStorage
import io.fenteno.stubs.FentenoBackendStandIn
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class EventsJobsTest {
    private var backend = FentenoBackendStandIn().start()
    private val customQueue get() = PLYEventManager.customChannel.storage.eventsQueue

    @After
    fun tearDown() {
        // Called with an empty set so that a refusal made by a test does not carry into the next
        // one.
        Fenteno.revokeDataProcessingConsent(emptySet())
        PLYLogger.removeAllLoggers()
        Fenteno.close()
        backend.close()
        FentenoTestKit.settle()
    }

    /** Starts the SDK against [backend] with no custom event left queued by an earlier test. */
    private fun start() {
        assertNull(FentenoTestKit.start(backend))
        PLYEventManager.customChannel.storage.clear()
    }

    @Test
    fun aTrackedCustomEventIsPostedWithTheBatchHeadersAndLeavesTheQueueWhileAnUntrackedOneIsOnlyWarnedAbout() {
        // A thread-safe list, since logging can happen off the test thread.
        val warnings = CopyOnWriteArrayList<String>()
        PLYLogger.addLogger(object : PLYLogging {
            override fun messageLogged(message: PLYMessage) {
                // Only warnings are kept; the untracked-event check searches their text.
                if (message.logLevel == LogLevel.WARN) warnings += message.message
            }
        })
        start()

        // article_skimmed is not in the configuration's tracked list (level_completed,
        // article_read), so it is only warned about and never sent.
        Fenteno.emit("article_skimmed")
        Fenteno.emit("article_read", mapOf("articleId" to "a-42", "pages" to 3))

        assertTrue(idleUntil(20_000) { backend.customEvents.isNotEmpty() && customQueue.isEmpty() })
        assertEquals(listOf("article_read"), names(backend.customEvents))
        assertTrue(warnings.any { "\"article_skimmed\" ignored" in it })
        val properties = backend.customEvents.single().getValue("properties").jsonObject
        assertEquals("article_read", properties.getValue("event_name").jsonPrimitive.content)
        // The app's own keys go as they are; the SDK's properties by their snake_case names.
        assertEquals(JsonObject(mapOf("articleId" to JsonPrimitive("a-42"), "pages" to JsonPrimitive(3))), properties["custom_event_properties"])
        assertEquals(Fenteno.anonymousUserId, properties.getValue("anonymous_user_id").jsonPrimitive.content)
        // Headers of the first custom-events request. With one event queued, that request is the
        // batch carrying it.
        val headers = backend.requestHeaders[backend.requests.indexOfFirst { it.endsWith("/custom_events") }]
        // Expected: batch size 1, max 5, retry 0, min interval 2 s, max interval 5 s. The
        // oldest-event time equals this event's own creation time because it is the only one.
        assertEquals(
            listOf("1", "5", "0", "2", "5", properties.getValue("event_created_at").jsonPrimitive.content),
            listOf("X-EVENTS-BATCH-SIZE", "X-EVENTS-BATCH-MAX-SIZE", "X-EVENTS-BATCH-RETRY-COUNT", "X-EVENTS-BATCH-MIN-INTERVAL-IN-SECONDS",
                "X-EVENTS-BATCH-MAX-INTERVAL-IN-SECONDS", "X-EVENTS-BACKLOG-OLDEST-EVENT-GENERATED-AT").map { headers[it] },
        )
        // The stored copy of the queue is emptied too.
        assertTrue(idleUntil { stored(PLYEventManager.customChannel.storage) == "[]" })
    }

    @Test
    fun contentUsedAndTheSdkEventsReachTheListenerOnTheMainThreadWithinTheirSendCountsAndGoToEvents() {
        // Clears the per-process send counts, so this test's start delivers APP_STARTED even if an
        // earlier test in the process already sent one.
        forgetProcessState()
        val received = CopyOnWriteArrayList<String>()
        val offMain = CopyOnWriteArrayList<String>()
        val listener = object : EventListener {
            override fun onEvent(event: PLYEvent) {
                received += event.name
                // Any delivery off the main looper is noted here; the test expects none.
                if (Looper.myLooper() != Looper.getMainLooper()) offMain += event.name
            }
        }
        // Set before start, so the APP_STARTED of this start reaches it.
        Fenteno.eventListener = listener
        start()

        // A custom event; the checks below expect it never to reach the listener.
        Fenteno.emit("article_read")
        Fenteno.userDidConsumeSubscriptionContent()
        Fenteno.userDidConsumeSubscriptionContent()
        assertTrue(idleUntil { received.count { it == "SUBSCRIPTION_CONTENT_USED" } == 2 && "APP_STARTED" in received })

        // APP_STARTED is sent once per process: a second start of the SDK does not deliver it again.
        // (The configuration may be fetched again once a second has passed.)
        Fenteno.close()
        // A condition that never holds turns this into a wait of about 1.1 s, past the one-second
        // mark noted above.
        idleUntil(1_100) { false }
        Fenteno.eventListener = listener
        start()
        Fenteno.userDidConsumeSubscriptionContent()
        assertTrue(idleUntil { received.count { it == "SUBSCRIPTION_CONTENT_USED" } == 3 })
        // Half a second lets a second APP_STARTED arrive, if one were sent, before counting.
        idleUntil(500) { false }
        assertEquals(1, received.count { it == "APP_STARTED" })
        assertFalse("article_read" in received)
        assertEquals(emptyList<String>(), offMain)

        // Counted by id: a batch whose answer was cut by the close is sent again after the start.
        assertTrue(idleUntil(20_000) {
            backend.events.filter { it.getValue("name").jsonPrimitive.content == "SUBSCRIPTION_CONTENT_USED" }
                .map { it.getValue("id") }.toSet().size == 3
        })
        // APP_STARTED always carries the user's attributes.
        val appStarted = backend.events.first { it.getValue("name").jsonPrimitive.content == "APP_STARTED" }
        assertNotNull(appStarted["built_in_attributes"])
    }

    @Test
    fun aHighPriorityEventIsSentAtOnceWhileTheOthersWaitForTheBatchInterval() {
        backend.close()
        // The edit prepends the event name to the array, so the original text must be in the data
        // file; standInWith checks that.
        backend = standInWith("\"high_priority_events\": [", "\"high_priority_events\": [\"SUBSCRIPTION_CONTENT_USED\", ")
        start()

        Fenteno.emit("article_read")
        // The custom event waits in the queue; with the clock still, its batch interval cannot
        // end.
        assertTrue(idleStill { customQueue.isNotEmpty() })
        Fenteno.userDidConsumeSubscriptionContent()

        // The main looper's clock stands still, so no batch interval ends: only the high-priority
        // event's own send happens.
        assertTrue(idleStill { "SUBSCRIPTION_CONTENT_USED" in names(backend.events) })
        // The high-priority send did not take the waiting custom event along.
        assertTrue(backend.customEvents.isEmpty())

        // Moving the clock on ends the custom channel's interval, and its batch goes out.
        assertTrue(fastForward { "article_read" in names(backend.customEvents) })
    }

    @Test
    fun withAnalyticsRefusedNothingIsQueuedAndTheQueuedCustomEventsAreDropped() {
        start()
        Fenteno.emit("article_read")
        assertTrue(idleStill { customQueue.isNotEmpty() })

        // The custom queue is emptied at once by the refusal; no waiting is needed before the
        // check.
        Fenteno.revokeDataProcessingConsent(setOf(PLYDataProcessingPurpose.ANALYTICS))
        assertTrue(customQueue.isEmpty())

        // The SDK queue may still hold events from the start, so only events added after this
        // snapshot count.
        val sdkQueue = PLYEventManager.sdkChannel.storage.eventsQueue
        val before = sdkQueue.toList()
        Fenteno.emit("article_read")
        Fenteno.userDidConsumeSubscriptionContent()
        // For 3 s of real time the clock jumps 250 ms per loop of at least 20 ms, so up to about
        // 150 steps (around 37 s of looper time) pass, and many batch intervals end.
        fastForward(3_000) { false }
        assertTrue(customQueue.isEmpty())
        // Subtracting the snapshot leaves only events queued since then, and there must be none.
        assertEquals(emptyList<String>(), (sdkQueue - before.toSet()).map { it.name })
        assertEquals(emptyList<String>(), names(backend.customEvents))
    }

    @Test
    fun eventsQueuedWhenTheProcessStopsAreStoredAndSentAfterTheNextStart() {
        start()
        val sdkStorage = PLYEventManager.sdkChannel.storage
        // What the start queued is sent first, so that no batch is on its way when the process stops.
        assertTrue(fastForward { sdkStorage.eventsLoaded && sdkStorage.eventsQueue.isEmpty() })
        Fenteno.userDidConsumeSubscriptionContent()
        assertTrue(idleStill { sdkStorage.eventsQueue.any { it.name == "SUBSCRIPTION_CONTENT_USED" } })
        val id = sdkStorage.eventsQueue.first { it.name == "SUBSCRIPTION_CONTENT_USED" }.id
        // Waits until the persisted copy of the queue holds the event's id, so the next start can
        // reload it from there.
        assertTrue(idleStill { stored(sdkStorage)?.contains(id) == true })
        // Not yet sent: the looper clock stood still, so no batch interval ended.
        assertTrue(backend.events.none { it.getValue("id").jsonPrimitive.content == id })

        // The process stops before the batch is sent; the app is launched again.
        Fenteno.close()
        // The stored queue survives, so the event can only be sent after the next start by
        // reloading it from storage.
        forgetProcessState()
        start()

        assertTrue(idleUntil(15_000) { backend.events.any { it.getValue("id").jsonPrimitive.content == id } })
    }

    /**
     * Raw stored queue text. It is null when the storage has no preferences or nothing is stored
     * under KEY_EVENTS.
     */
    private fun stored(storage: PLYEventStorage<*>): String? = storage.preferences?.getString(PLYEventStorage.KEY_EVENTS, null)

    /** A stand-in whose data file has [old] replaced by [new]. */
    private fun standInWith(old: String, new: String): FentenoBackendStandIn {
        // Resolved against the JVM's working directory (user.dir).
        val data = File(System.getProperty("user.dir"), "stubs/backend-data.json").readText()
        check(old in data) { "$old is not in the data file" }
        // Edits a temporary copy, deleted when the JVM exits, so the shared data file is never
        // changed.
        val file = File.createTempFile("backend-data", ".json").apply { deleteOnExit(); writeText(data.replace(old, new)) }
        return FentenoBackendStandIn(file).start()
    }
}
