/*
 * Tests the branches of the telemetry pieces one at a time. TelemetryGate.resolve ranks its
 * inputs, and TelemetryExporter maps each HTTP outcome to Success, Retryable or Fatal.
 * TelemetryBatcher acts on each outcome against its file-backed TelemetryQueue, and that queue
 * reloads after a restart and filters by signal family. Every test talks to a fresh Receiver,
 * which is closed afterwards.
 */
package io.fenteno.telemetry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TelemetryBranchesTest {
    private val receiver = Receiver()

    @After
    fun tearDown() = receiver.close()

    @Test
    fun theGateLetsTheKillSwitchWinThenTheToggleThenDebugModeThenTheMatrix() {
        // gate fixes every input an assertion does not name, so each assertion varies only the
        // inputs it lists.
        fun gate(
            wire: TelemetryMode = TelemetryMode.ENABLED,
            mode: TelemetryMode = TelemetryMode.ENABLED,
            env: BuildEnvironment = BuildEnvironment.play,
            toggle: TelemetryToggleState = TelemetryToggleState.UNSET,
            debug: Boolean = false,
            tracing: TelemetryFamilyMatrix = TelemetryFamilyMatrix.EMPTY,
            crashReporting: Boolean = false,
        ) = TelemetryGate.resolve(wire, mode, env, toggle, debug, tracing, crashReporting = crashReporting)
        val both = TelemetryActivation(tracing = true, crashDetection = true)

        // A DISABLED wire mode is the kill switch: it wins even over a toggle set ON.
        assertEquals(TelemetryActivation.OFF, gate(wire = TelemetryMode.DISABLED, toggle = TelemetryToggleState.ON))
        // A toggle set OFF beats debug mode.
        assertEquals(TelemetryActivation.OFF, gate(toggle = TelemetryToggleState.OFF, debug = true))
        // With a deferred or unset mode, either toggle ON or debug mode turns both families on.
        assertEquals(both, gate(mode = TelemetryMode.CLIENT_DEFERRED, toggle = TelemetryToggleState.ON))
        assertEquals(both, gate(mode = TelemetryMode.UNSET, debug = true))
        // LOCAL mode stays off on a play build, but an emulator build with crash reporting turns
        // both flags on.
        assertEquals(TelemetryActivation(false, false), gate(mode = TelemetryMode.LOCAL))
        assertEquals(TelemetryActivation(true, true), gate(mode = TelemetryMode.LOCAL, env = BuildEnvironment.emulator, crashReporting = true))
        // A tracing matrix that maps production to false turns off both flags, although every
        // other input is at its default.
        val productionOff = TelemetryFamilyMatrix(mapOf(TelemetryContext.production to false))
        assertEquals(TelemetryActivation(false, false), gate(tracing = productionOff))
    }

    @Test
    fun theExporterMapsStatusesToSuccessRetryOrDrop() {
        val exporter = TelemetryExporter(OkHttpClient())
        // Requests land on /v1/traces, so the exporter appends the signal's path to the endpoint
        // it is given.
        fun export(endpoint: String = receiver.endpoint + "/v1/") =
            exporter.export(endpoint, TelemetrySignal.TRACES, emptyMap(), null, "{}")
        // Consumed in order, one per export below; a later export to /v1/traces would get the
        // Receiver's default 200.
        receiver.script(
            "/v1/traces",
            MockResponse().setBody("""{"partialSuccess":{"rejectedSpans":"2"}}"""),
            MockResponse().setResponseCode(429).setHeader("Retry-After", "7"),
            MockResponse().setResponseCode(503),
            MockResponse().setResponseCode(400),
        )

        // A 200 with partialSuccess is a Success that carries the rejected count, read from the
        // string "2".
        assertEquals(TelemetryExportOutcome.Success(2), export())
        // A 429 with Retry-After 7 gives Retryable(7), a 503 without the header Retryable(null),
        // and a 400 is Fatal with its status.
        assertEquals(TelemetryExportOutcome.Retryable(7), export())
        assertEquals(TelemetryExportOutcome.Retryable(null), export())
        assertEquals(TelemetryExportOutcome.Fatal(400), export())
        // A connection that fails is expected to be retryable; an endpoint that is not a URL is
        // Fatal with no status.
        assertEquals(TelemetryExportOutcome.Retryable(null), export("http://127.0.0.1:1"))
        assertEquals(TelemetryExportOutcome.Fatal(null), export("not a url"))
    }

    @Test
    fun theBatcherDropsARejectedBatchAndUnparseableRecordsButKeepsARetryableOne() {
        // The third lambda accepts every signal family, so both records are queued.
        val queue = TelemetryQueue({ File(app.filesDir, "q") }, { System.currentTimeMillis() }, { true })
        val batcher = TelemetryBatcher(
            queue, TelemetryExporter(OkHttpClient()), receiver.endpoint, emptyMap(), null,
            JsonObject(emptyMap()), JsonObject(emptyMap()), CoroutineScope(SupervisorJob()), Dispatchers.Unconfined,
        )
        // The first flush meets the 502; the second batcher's flush meets the 413.
        receiver.script(
            "/v1/logs",
            MockResponse().setResponseCode(502),
            MockResponse().setResponseCode(413),
        )
        // One record is valid JSON and one is not, so the batcher has to handle each kind.
        queue.enqueue(TelemetrySignal.LOGS, """{"body":1}""", SignalFamily.TRACING)
        queue.enqueue(TelemetrySignal.LOGS, "not json", SignalFamily.TRACING)

        batcher.flush()
        // After the 502 one record is left: the unparseable one is gone and the retryable one
        // kept.
        assertEquals(1, queue.peek(TelemetrySignal.LOGS, 10).size)
        // A fresh batcher has no back-off deadline: the 413 drops the batch for good.
        TelemetryBatcher(
            queue, TelemetryExporter(OkHttpClient()), receiver.endpoint, emptyMap(), null,
            JsonObject(emptyMap()), JsonObject(emptyMap()), CoroutineScope(SupervisorJob()), Dispatchers.Unconfined,
        ).flush()
        assertTrue(queue.peek(TelemetrySignal.LOGS, 10).isEmpty())
        // One post per flush reached the receiver, and the 413 emptied the queue.
        assertEquals(2, receiver.drain().size)
    }

    @Test
    fun theQueueSurvivesARestartAndRefusesAFamilyThatIsOff() {
        val dir = File(app.filesDir, "q2")
        var crashAllowed = true
        // The clock is fixed, and the family predicate reads crashAllowed on every call, so
        // changing the flag later changes what is accepted.
        val first = TelemetryQueue({ dir }, { 5_000L }, { it == SignalFamily.TRACING || crashAllowed })
        first.enqueue(TelemetrySignal.TRACES, "{}", SignalFamily.TRACING)
        first.enqueue(TelemetrySignal.LOGS, "{}", SignalFamily.CRASH)
        // The append reached disk, so a second queue on the same dir can reload it.
        assertTrue(first.lastAppendReachedDisk)

        crashAllowed = false
        // The restarted queue reloads the tracing record, but with crash now off it hides the
        // stored crash log and refuses a new one.
        val restarted = TelemetryQueue({ dir }, { 6_000L }, { it == SignalFamily.TRACING || crashAllowed })
        assertEquals(1, restarted.peek(TelemetrySignal.TRACES, 10).size)
        assertTrue(restarted.peek(TelemetrySignal.LOGS, 10).isEmpty())
        restarted.enqueue(TelemetrySignal.LOGS, "{}", SignalFamily.CRASH)
        assertTrue(restarted.peek(TelemetrySignal.LOGS, 10).isEmpty())
    }
}
