package io.fenteno.telemetry

import androidx.annotation.RestrictTo
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.telemetry.otlp.OtlpEnvelope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.pow

/**
 * Batches queued telemetry records and exports them to the collector.
 *
 * Each signal is batched independently: a batch is exported periodically
 * (every [tickerIntervalMillis]) or when explicitly flushed, up to
 * [MAX_BATCH_SIZE] records per export. Retryable failures back off
 * exponentially or per the server's retry hint. Only one export runs per
 * signal at a time.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class TelemetryBatcher(
    private val queue: TelemetryQueue,
    private val exporter: TelemetryExporter,
    private val endpoint: String,
    private val headers: Map<String, String>,
    private val otelKey: String?,
    private val resource: JsonObject,
    private val scope: JsonObject,
    private val coroutineScope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val tickerIntervalMillis: Long = TICKER_INTERVAL_MILLIS,
) {
    private val inFlight = mutableSetOf<TelemetrySignal>()
    private val inFlightMutex = Mutex()

    // Per-signal exponential-backoff state (attempt count + next-allowed epoch-ms). Concurrent maps,
    // as the ticker and an explicit flush can export two signals at once.
    private val backoffAttempts = ConcurrentHashMap<TelemetrySignal, Int>()
    private val backoffDeadlines = ConcurrentHashMap<TelemetrySignal, Long>()

    private var tickerJob: Job? = null
    @Volatile private var stopped = false

    /** Starts the periodic flush ticker. Idempotent. */
    fun start() {
        if (tickerJob?.isActive == true) return
        tickerJob = coroutineScope.launch(dispatcher) {
            while (isActive) {
                // The delay comes first, so the first periodic flush happens one interval after
                // start().
                delay(tickerIntervalMillis)
                flushAllSignals()
            }
        }
    }

    /** Cancels the ticker and stops scheduling further exports. */
    fun stop() {
        stopped = true
        tickerJob?.cancel()
        tickerJob = null
    }

    /**
     * Appends a record to the queue via [TelemetryQueue.enqueue] and flushes
     * if the queue reports there are enough pending records to warrant an export.
     *
     * @return whether the enqueued record reached disk (see
     *   [TelemetryQueue.lastAppendReachedDisk]).
     */
    fun enqueue(
        signal: TelemetrySignal,
        payloadJson: String,
        family: SignalFamily = SignalFamily.TRACING,
    ): Boolean {
        val shouldFlush = queue.enqueue(signal, payloadJson, family)
        // Read straight after this record's append, before any flush is launched.
        val persisted = queue.lastAppendReachedDisk
        if (shouldFlush) flush()
        return persisted
    }

    /**
     * Exports pending records of every signal in the background, up to
     * [MAX_BATCH_SIZE] records each.
     */
    fun flush(reason: String = "explicit") {
        coroutineScope.launch(dispatcher) {
            flushAllSignals()
        }
    }

    private suspend fun flushAllSignals() {
        for (signal in TelemetrySignal.entries) {
            attemptExport(signal)
        }
    }

    private suspend fun attemptExport(signal: TelemetrySignal) {
        // Checked per signal, so a flush already running stops at the next signal after stop().
        if (stopped) return
        if (!tryStart(signal)) return
        try {
            exportOnce(signal)
        } catch (t: Throwable) {
            // Export failures are logged and swallowed.
            PLYLogger.internalLog(
                "telemetry export: $signal failed unexpectedly (${t.message})",
                level = LogLevel.WARN,
            )
        } finally {
            // Runs even when the export throws; without it the signal would stay in-flight and
            // never export again.
            finish(signal)
        }
    }

    // A signal already being exported makes this call return false, and the caller skips that
    // signal entirely rather than waiting for it.
    private suspend fun tryStart(signal: TelemetrySignal): Boolean = inFlightMutex.withLock {
        if (signal in inFlight) return@withLock false
        inFlight.add(signal)
        true
    }

    private suspend fun finish(signal: TelemetrySignal) = inFlightMutex.withLock {
        inFlight.remove(signal)
    }

    private fun exportOnce(signal: TelemetrySignal) {
        val now = clock()
        // Honor an active backoff deadline left behind by a retryable failure.
        // Fatal rejections drop the batch in-line and never set a deadline.
        val deadline = backoffDeadlines[signal]
        if (deadline != null && now < deadline) return

        // Peek leaves records queued; they leave the queue only on Success or Fatal, so a
        // Retryable outcome or a thrown exception keeps them for the next attempt.
        val records = queue.peek(signal, MAX_BATCH_SIZE)
        if (records.isEmpty()) return

        // Parse each stored payload back into a JSON element; skip (and drop) any unparseable entry.
        val parsed = records.mapNotNull { record ->
            runCatching { TelemetryJson.json.parseToJsonElement(record.payloadJson) }
                .getOrNull()
                ?.let { record.id to it }
        }
        // Payloads that fail to parse are dropped right away so they cannot stall this signal's
        // batch on every later attempt.
        val unparseableIds = records.map { it.id } - parsed.map { it.first }.toSet()
        if (unparseableIds.isNotEmpty()) queue.removeAsDropped(unparseableIds)
        if (parsed.isEmpty()) return

        val items = parsed.map { it.second }
        val body = TelemetryJson.json.encodeToString(
            JsonObject.serializer(),
            OtlpEnvelope.envelope(signal, resource, scope, items),
        )

        when (val outcome = exporter.export(endpoint, signal, headers, otelKey, body)) {
            is TelemetryExportOutcome.Success -> {
                queue.remove(records.map { it.id })
                // Any success resets backoff, so the next failure starts again at attempt 0.
                backoffAttempts.remove(signal)
                backoffDeadlines.remove(signal)
                // A partial rejection still counts as success: the whole batch is removed and not
                // retried.
                if (outcome.rejectedCount > 0) {
                    PLYLogger.internalLog(
                        "telemetry export: $signal partially rejected (${outcome.rejectedCount})",
                        level = LogLevel.WARN,
                    )
                }
            }
            is TelemetryExportOutcome.Retryable -> {
                // Keep records queued; back off before the next attempt.
                val attempt = backoffAttempts[signal] ?: 0
                // A server hint wins over the exponential delay, clamped to 0..60 s: 120 gives
                // 60000 ms, and a negative hint gives 0.
                val delayMillis = outcome.retryAfterSeconds
                    ?.let { it.coerceIn(0, MAX_BACKOFF_SECONDS.toLong()) * 1000 }
                    ?: exponentialBackoffMillis(attempt)
                // Measured from the clock value read before the export, not from when the response
                // arrived.
                backoffDeadlines[signal] = now + delayMillis
                backoffAttempts[signal] = attempt + 1
            }
            is TelemetryExportOutcome.Fatal -> {
                // Drop the batch — do not retry a permanent rejection.
                PLYLogger.internalLog(
                    "telemetry export: $signal dropped ${records.size} record(s), status ${outcome.statusCode ?: "unknown"}",
                    level = LogLevel.DEBUG,
                )
                queue.remove(records.map { it.id })
            }
        }
    }

    private fun exponentialBackoffMillis(attempt: Int): Long {
        // Doubles from 2 s and is capped at MAX_BACKOFF_SECONDS: attempt 0 gives 2000 ms, attempt
        // 3 gives 16000 ms, and attempt 5 (64 s) gives 60000 ms.
        val seconds = (2.0 * 2.0.pow(attempt)).coerceAtMost(MAX_BACKOFF_SECONDS.toDouble())
        return (seconds * 1000).toLong()
    }

    private companion object {
        const val TICKER_INTERVAL_MILLIS = 10_000L
        const val MAX_BATCH_SIZE = 100
        const val MAX_BACKOFF_SECONDS = 60
    }
}
