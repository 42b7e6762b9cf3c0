/*
 * Runs whole TelemetryController jobs end to end against a Receiver. The jobs are exporting spans,
 * metrics and logs with the configured headers, honouring a 503's Retry-After, purging on the kill
 * switch, saving a crash and sending it at the next start, sending ANR exit records once, and
 * re-gating from debug preferences. Controllers come from newController, so work runs inline, and
 * each goes through start so tearDown can tear it down. After that, loggers are removed, the
 * default uncaught exception handler is put back and the receiver is closed.
 */
package io.fenteno.telemetry

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.pm.ApplicationInfo
import io.fenteno.ext.PLYLogger
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TelemetryJobsTest {
    private val receiver = Receiver()
    private val controllers = mutableListOf<TelemetryController>()
    /**
     * Read when the test instance is built, before any controller installs its handler, so
     * tearDown can restore it.
     */
    private val originalHandler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * Where a controller keeps its queue and crash files, under the app's files dir.
     */
    private val telemetryDir get() = File(app.filesDir, "fenteno/telemetry")

    private fun start(controller: TelemetryController = newController()) = controller.also { controllers += it }

    @After
    fun tearDown() {
        // Controllers are torn down first, before loggers and the uncaught handler are reset.
        controllers.forEach { it.teardown() }
        PLYLogger.removeAllLoggers()
        Thread.setDefaultUncaughtExceptionHandler(originalHandler)
        receiver.close()
    }

    @Test
    fun operationsHttpSpansMetricsAndWarnLogsReachTheReceiverWithTheConfiguredHeaders() {
        val telemetry = start()
        telemetry.applyBackendConfiguration(telemetryJson(receiver.endpoint))
        telemetry.attach()

        val op = telemetry.operationStart("fenteno.purchase")
        // Started while the operation is open, so the HTTP span becomes its child: the traces
        // carry the operation's spanId as parentSpanId.
        val http = telemetry.httpRequestWillStart("GET", "/plans")
        telemetry.httpRequestDidEnd(http, "https://api.example/plans", "api.example", 200, null, false)
        telemetry.operationEnd(op, success = false, errorDescription = "store error")
        // A warning is exported as a log; a debug message is not.
        PLYLogger.w("disk almost full")
        PLYLogger.d("cache hit")
        telemetry.flushForBackground()

        val byPath = receiver.drain().associateBy { it.path }
        // byPath keeps one request per path, and the exact key set proves the flush posted to
        // these three paths and no other.
        assertEquals(setOf("/v1/traces", "/v1/logs", "/v1/metrics"), byPath.keys)
        byPath.values.forEach {
            // Every post carries the configured header and the otel_key as Authorization.
            assertEquals("sdk", it.getHeader("x-team"))
            assertEquals("Bearer k1", it.getHeader("Authorization"))
        }
        val traces = byPath.getValue("/v1/traces").body.readUtf8()
        assertTrue(traces.contains("\"name\":\"GET /plans\"") && traces.contains("\"name\":\"fenteno.purchase\""))
        assertTrue(traces.contains("\"parentSpanId\":\"${op!!.spanId}\"") && traces.contains("store error"))
        val logs = byPath.getValue("/v1/logs").body.readUtf8()
        assertTrue(logs.contains("disk almost full") && !logs.contains("cache hit"))
        assertTrue(byPath.getValue("/v1/metrics").body.readUtf8().contains("fenteno.operation.duration"))
    }

    @Test
    fun a503IsRetriedAfterTheDelayTheReceiverAsksFor() {
        var now = 1_000_000L
        // now is the batcher's clock; moving it is the only thing that ends the back-off.
        val telemetry = start(newController(batcherClock = { now }))
        telemetry.applyBackendConfiguration(telemetryJson(receiver.endpoint))
        // Only the first traces post gets the 503 with Retry-After 30; later posts get 200.
        receiver.script("/v1/traces", MockResponse().setResponseCode(503).setHeader("Retry-After", "30"))

        telemetry.operationEnd(telemetry.operationStart("fenteno.restore"))
        val batcher = telemetry.currentBatcherForTest()!!
        // The first flush meets the 503, and the second, still inside the 30 s, sends nothing, so
        // only one request arrived.
        batcher.flush()
        batcher.flush()
        assertEquals(1, receiver.drain().size)

        // Exactly 30_000 ms later the retry goes out, succeeds and empties the queue.
        now += 30_000
        batcher.flush()
        assertTrue(receiver.drain().single().body.readUtf8().contains("fenteno.restore"))
        assertTrue(telemetry.queueForTest().peek(TelemetrySignal.TRACES, 10).isEmpty())
    }

    @Test
    fun theKillSwitchStopsExportAndPurgesTheQueue() {
        val telemetry = start()
        telemetry.applyBackendConfiguration(telemetryJson(receiver.endpoint))
        telemetry.operationEnd(telemetry.operationStart("fenteno.synchronize"))
        assertEquals(1, telemetry.queueForTest().peek(TelemetrySignal.TRACES, 10).size)

        // mode "disabled" is the kill switch: it deletes the queued span and the queue file, makes
        // new operations return null and leaves flushes with nothing to send.
        telemetry.applyBackendConfiguration(telemetryJson(receiver.endpoint, mode = "disabled"))

        assertTrue(telemetry.queueForTest().peek(TelemetrySignal.TRACES, 10).isEmpty())
        assertFalse(File(telemetryDir, "queue.jsonl").exists())
        assertNull(telemetry.operationStart("fenteno.synchronize"))
        telemetry.flushForBackground()
        assertTrue(receiver.drain().isEmpty())
    }

    @Test
    fun anSdkCrashIsPersistedChainedAndReportedOnTheNextStart() {
        val previous = mutableListOf<Throwable>()
        // Plays the app's own handler, which the controller must chain to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> previous += e }
        val firstRun = start()
        firstRun.applyBackendConfiguration(telemetryJson(receiver.endpoint))
        firstRun.operationStart("fenteno.purchase")

        val crash = IllegalStateException("boom")
        // Calling the current default handler reaches the controller's handler, which writes
        // crash.json and passes the same Throwable on.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertSame(crash, previous.single())
        assertTrue(File(telemetryDir, "crash.json").exists())

        // A second controller on the same files sends a device.crash log and closes the purchase
        // span left open as aborted, then leaves neither crash file behind.
        val nextRun = start()
        nextRun.applyBackendConfiguration(telemetryJson(receiver.endpoint))
        nextRun.currentBatcherForTest()!!.flush()

        val bodies = receiver.drain().associate { it.path to it.body.readUtf8() }
        assertTrue(bodies.getValue("/v1/logs").contains("\"eventName\":\"device.crash\""))
        assertTrue(bodies.getValue("/v1/traces").contains("aborted by process crash"))
        assertFalse(File(telemetryDir, "crash.json").exists() || File(telemetryDir, "crash.processing.json").exists())
    }

    @Test
    fun anrExitRecordsAreReportedOnceEachAsDeviceHang() {
        // The thread dump's top frame is PLYStoreManager.sync, which the hang report names as
        // Class#method.
        val dump = "\"main\" prio=5 tid=1 Blocked\n" +
            "  at io.fenteno.managers.PLYStoreManager.sync(PLYStoreManager.kt:42)\n" +
            "  at android.os.Handler.dispatchMessage(Handler.java:102)\n"
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // One ANR exit record with a fixed timestamp and pid 4242, registered with the shadow
        // ActivityManager.
        shadowOf(activityManager).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_ANR)
                .setTimestamp(1_700_000_000_000L).setPid(4242).setDescription("Input dispatching timed out")
                .setTraceInputStream(dump.byteInputStream()).build(),
        )
        // Shared by both runs, so the second run sees what the first marked as reported.
        val ledger = mutableSetOf<String>()

        // Both runs read the same exit record; only the first sends a device.hang.
        repeat(2) {
            val run = start(newController(anrLedger = ledger))
            run.applyBackendConfiguration(telemetryJson(receiver.endpoint))
            run.currentBatcherForTest()!!.flush()
        }

        val hangs = receiver.drain().map { it.body.readUtf8() }.filter { it.contains("device.hang") }
        assertEquals(1, hangs.size)
        assertTrue(hangs.single().contains("io.fenteno.managers.PLYStoreManager#sync"))
        // The ledger key is the record's timestamp and pid joined by a colon.
        assertEquals(setOf("1700000000000:4242"), ledger)
    }

    @Test
    fun debugPreferencesAndDebugModeRegateTelemetryInADebuggableApp() {
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        var debugMode = false
        val telemetry = start(newController(debug = { debugMode }))
        // With no backend configuration and no preferences, operations return null.
        telemetry.applyBackendConfiguration(null)
        assertNull(telemetry.operationStart("fenteno.user.login"))

        // Preferences give the client_deferred mode, the receiver as endpoint and one extra
        // header; while debug mode is off, that still leaves telemetry off.
        app.getSharedPreferences("io.fenteno.preferences", Context.MODE_PRIVATE).edit()
            .putString("ply_telemetry_debug_mode", "client_deferred")
            .putString("ply_telemetry_debug_endpoint", receiver.endpoint)
            .putString("ply_telemetry_debug_headers", "x-debug: 1")
            .commit()
        telemetry.applyBackendConfiguration(null)
        assertNull(telemetry.operationStart("fenteno.user.login"))

        debugMode = true
        // regate re-resolves the gate after debugMode changes; client_deferred plus debug mode
        // turns it on, and the post carries x-debug: 1 parsed from the header preference.
        telemetry.regate()
        telemetry.operationEnd(telemetry.operationStart("fenteno.user.login"))
        telemetry.currentBatcherForTest()!!.flush()
        assertEquals("1", receiver.drain().single().getHeader("x-debug"))
    }
}
