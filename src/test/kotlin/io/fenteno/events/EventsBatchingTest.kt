package io.fenteno.events

import io.fenteno.FentenoTestKit
import io.fenteno.common.fentenoScope
import io.fenteno.common.sha1
import io.fenteno.events.EventsTestKit.fastForward
import io.fenteno.events.EventsTestKit.idleStill
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.managers.EventChannel
import io.fenteno.managers.PLYEventManager
import io.fenteno.network.EventDto
import io.fenteno.network.EventResponse
import io.fenteno.network.PLYJsonProvider
import io.fenteno.network.toEventDto
import io.fenteno.storage.PLYEventStorage
import io.fenteno.stubs.FentenoBackendStandIn
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class EventsBatchingTest {
    private val backend = FentenoBackendStandIn().start()
    /**
     * The path holds the sha1() of the test API key, so it matches only if FentenoTestKit.start
     * uses that same key; customBatches filters on this exact string.
     */
    private val customPath = "POST /app/${FentenoTestKit.API_KEY.sha1()}/custom_events"
    /**
     * A getter, so each read goes to the storage PLYEventManager's custom channel holds at that
     * moment.
     */
    private val customQueue get() = PLYEventManager.customChannel.storage.eventsQueue

    /** The headers of each custom-event batch the stand-in received, in order. */
    private val customBatches get() = backend.requests.indices.filter { backend.requests[it] == customPath }.map { backend.requestHeaders[it] }

    @Before
    fun setUp() {
        // start returns null when the SDK started without error and the error otherwise.
        assertNull(FentenoTestKit.start(backend))
        // No custom event of an earlier test is left in the queue.
        val storage = PLYEventManager.customChannel.storage
        // The stored queue is loaded before clearing, so clear() acts on a loaded queue rather
        // than one a later load could refill.
        runBlocking { storage.loadEvents() }
        storage.clear()
    }

    @After
    fun tearDown() {
        Fenteno.close()
        backend.close()
        FentenoTestKit.settle()
    }

    @Test
    fun aFailedBatchStaysQueuedAndIsRetriedAtIntervalsGrowingUpToTheMaximum() {
        // The next 4 requests to the custom path fail with 500, so the single event takes 5
        // attempts: 4 failures, then a success.
        backend.failNext(customPath, 4, 500, "SERVER_ERROR")

        Fenteno.emit("article_read")

        assertTrue(fastForward(30_000) { backend.customEvents.isNotEmpty() && customQueue.isEmpty() })
        // Configured: 2 s at least, 5 s at most; ×1.5 per failure, truncated, back to 2 s on success.
        assertEquals(listOf("2", "3", "4", "5", "5"), customBatches.map { it["X-EVENTS-BATCH-CURRENT-INTERVAL-IN-SECONDS"] })
        // The retry count starts at 0 on the first send and grows by one after each failure.
        assertEquals(listOf("0", "1", "2", "3", "4"), customBatches.map { it["X-EVENTS-BATCH-RETRY-COUNT"] })
        assertEquals(1, backend.customEvents.size)
    }

    @Test
    fun aBatchHoldsAtMostTheConfiguredSizeAndTheBacklogFollowsInTheNext() {
        // Six events against a batch maximum of 5 force a second batch.
        repeat(6) { Fenteno.emit("article_read", mapOf("n" to it)) }
        // With the clock held still no batch interval ends, so all six wait in the queue first.
        assertTrue(idleStill { customQueue.size == 6 })

        assertTrue(fastForward { backend.customEvents.size == 6 && customQueue.isEmpty() })
        // First batch: 5 sent, max 5, 1 left behind. Second batch: that 1 event, nothing behind
        // it.
        assertEquals(
            listOf(listOf("5", "5", "1"), listOf("1", "5", "0")),
            customBatches.map { h -> listOf("X-EVENTS-BATCH-SIZE", "X-EVENTS-BATCH-MAX-SIZE", "X-EVENTS-BACKLOG-SIZE").map { h[it] } },
        )
    }

    @Test
    fun onlyTheEventsTheBackendDidNotListAsUnacknowledgedLeaveTheQueue() {
        // A separate channel whose sendBatch throws if called, so the checks below show that
        // handleNetworkResponse only updates the queue and never sends.
        val channel = EventChannel(
            id = "test",
            storageProvider = { PLYEventStorage(null, fentenoScope, 10, EventDto.serializer(), "io.fenteno.test.events") },
            batchMaxSizeProvider = { 5 },
            minIntervalProvider = { 1 },
            maxIntervalProvider = { 2 },
            sendBatch = { _, _, _, _, _ -> error("not sent in this test") },
        )
        val (a, b, c) = List(3) { PLYEvent.Custom("article_read", emptyMap()).toEventDto() }
        listOf(a, b, c).forEach { channel.storage.addEvent(it) }
        // The answer lists b as unacknowledged. Of the sent batch [a, b], only a leaves; c was not
        // sent and stays too.
        val answer = """{"unacknowledged_events_count":1,"unacknowledged_events":[{"event_id":"${b.id}"}]}"""

        PLYEventManager.handleNetworkResponse(channel, listOf(a, b), Response.success(PLYJsonProvider.json.decodeFromString(EventResponse.serializer(), answer)))
        assertEquals(listOf(b, c), channel.storage.eventsQueue.toList())

        // A failed batch leaves everything queued; a success without a body acknowledges the batch.
        PLYEventManager.handleNetworkResponse(channel, listOf(b, c), Response.error(503, "".toResponseBody()))
        assertEquals(listOf(b, c), channel.storage.eventsQueue.toList())
        // A 2xx response with a null body: b leaves, and c stays because it was not in this batch.
        PLYEventManager.handleNetworkResponse(channel, listOf(b), Response.success<EventResponse>(null))
        assertEquals(listOf(c), channel.storage.eventsQueue.toList())
    }
}
