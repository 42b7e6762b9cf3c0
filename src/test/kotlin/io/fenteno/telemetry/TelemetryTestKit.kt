/*
 * Shared fixtures for the telemetry tests. Receiver is a local HTTP server that queues scripted
 * answers per path, and telemetryJson builds a backend telemetry configuration. newController
 * wires a TelemetryController with fixed device attributes, an ANR ledger the caller can share and
 * the Unconfined dispatcher.
 */
package io.fenteno.telemetry

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/** An OTLP receiver on 127.0.0.1: answers 200 unless a response was scripted for the path. */
internal class Receiver : AutoCloseable {
    private val server = MockWebServer()
    /**
     * Per-path queues of scripted responses, guarded by the map's lock because MockWebServer
     * dispatches on its own threads while tests script from theirs.
     */
    private val scripted = mutableMapOf<String, ArrayDeque<MockResponse>>()

    init {
        server.dispatcher = object : Dispatcher() {
            // Takes the next scripted response for the exact path; once a path's queue is empty,
            // or for a path never scripted, the answer is a 200 with body {}.
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(scripted) {
                scripted[request.path]?.removeFirstOrNull()
            } ?: MockResponse().setBody("{}")
        }
        // Port 0 lets the OS pick a free port, which endpoint reads back.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    val endpoint: String get() = "http://127.0.0.1:${server.port}"

    fun script(path: String, vararg responses: MockResponse) = synchronized(scripted) {
        // Appends, so scripting a path twice queues both sets in order.
        scripted.getOrPut(path) { ArrayDeque() }.addAll(responses)
    }

    /** Every request received so far. */
    fun drain(): List<RecordedRequest> =
        generateSequence { server.takeRequest(200, TimeUnit.MILLISECONDS) }.toList()

    override fun close() = server.shutdown()
}

internal val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * Built by string template, so endpoint and mode go in as they are, with sample rate 1.0 and
 * crash_reporting on.
 */
internal fun telemetryJson(endpoint: String, mode: String = "enabled") =
    kotlinx.serialization.json.Json.parseToJsonElement(
        """{"mode":"$mode","endpoint":"$endpoint","headers":{"x-team":"sdk"},"otel_key":"Bearer k1",
           "traces_sample_rate":1.0,"crash_reporting":true}""",
    )

/**
 * A controller running everything inline (Unconfined), so each call has exported or queued by
 * the time it returns. [batcherClock] drives the exporter's back-off.
 */
internal fun newController(
    debug: () -> Boolean = { false },
    anrLedger: MutableSet<String> = mutableSetOf(),
    batcherClock: () -> Long = { System.currentTimeMillis() },
): TelemetryController {
    // One SupervisorJob scope for the controller and every batcher it makes, so one failing child
    // does not cancel the others.
    val scope = CoroutineScope(SupervisorJob())
    // The batcher factory passes batcherClock to each batcher it builds, which is how tests set
    // the back-off clock.
    return TelemetryController(
        contextProvider = { app },
        httpClient = OkHttpClient(),
        resourceAttributesProvider = {
            TelemetryResourceAttributes(
                "6.2.0", "15", "Google", "Pixel 9", "device-1", null, "full", "native",
                "com.example", "1.0", "Example", BuildEnvironment.unknown, sdkApiKey = "api-key",
            )
        },
        sessionIdProvider = { "session-1" },
        debugModeEnabledProvider = debug,
        isAnrAlreadyReported = { it in anrLedger },
        markAnrReported = { anrLedger += it },
        coroutineScope = scope,
        dispatcher = Dispatchers.Unconfined,
        batcherFactory = { queue, exporter, endpoint, headers, otelKey, resource, scopeJson ->
            TelemetryBatcher(
                queue, exporter, endpoint, headers, otelKey, resource, scopeJson,
                scope, Dispatchers.Unconfined, batcherClock,
            )
        },
    )
}
