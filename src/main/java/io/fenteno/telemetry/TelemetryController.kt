package io.fenteno.telemetry

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RestrictTo
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYLogging
import io.fenteno.ext.PLYMessage
import io.fenteno.telemetry.crash.AnrExitRecordSource
import io.fenteno.telemetry.crash.AnrProcessedRecord
import io.fenteno.telemetry.crash.AnrReporter
import io.fenteno.telemetry.crash.CrashOpenOperation
import io.fenteno.telemetry.crash.FileJvmCrashRecordSource
import io.fenteno.telemetry.crash.JvmCrashExceptionHandler
import io.fenteno.telemetry.crash.JvmCrashPersistedRecord
import io.fenteno.telemetry.crash.JvmCrashReporter
import io.fenteno.telemetry.crash.SystemAnrExitRecordSource
import io.fenteno.telemetry.otlp.AnyValue
import io.fenteno.telemetry.otlp.InstrumentationScope
import io.fenteno.telemetry.otlp.KeyValue
import io.fenteno.telemetry.otlp.LogSeverity
import io.fenteno.telemetry.otlp.OtlpLogRecord
import io.fenteno.telemetry.otlp.OtlpMetric
import io.fenteno.telemetry.otlp.Span
import io.fenteno.telemetry.otlp.SpanKind
import io.fenteno.telemetry.otlp.SpanStatus
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.collections.ArrayDeque
import kotlin.concurrent.withLock
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient

/**
 * Single uncaught-failure handler shared by telemetry-owned
 * coroutine scopes. Logs the failure **message only** as a warning.
 */
private val TELEMETRY_EXCEPTION_HANDLER: CoroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // A null message is interpolated as the text "null", and the stack trace is not logged.
        PLYLogger.internalLog(
            "telemetry: uncaught coroutine failure (${exception.message})",
            level = LogLevel.WARN,
        )
    }
}

/**
 * Opens an operation named [name] with [TelemetryController.operationStart]
 * and runs the suspending [block] under it; see the handle-based overload.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal suspend inline fun <T> TelemetryController.traceSuspendOperation(
    name: String,
    block: suspend () -> T,
): T = traceSuspendOperation(operationStart(name), block)

/**
 * Runs the suspending [block] under [handle]: ends it as successful when
 * the block returns, abandons it on cancellation, and ends it as failed
 * with the error message (or "operation failed") on any other throwable,
 * which is rethrown.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal suspend inline fun <T> TelemetryController.traceSuspendOperation(
    handle: OperationHandle?,
    block: suspend () -> T,
): T {
    return try {
        val result = block()
        // This sits inside the try, so if operationEnd itself throws, the catch below ends the
        // handle again as failed.
        operationEnd(handle, true, null)
        result
    } catch (c: CancellationException) {
        operationAbandon(handle)
        throw c
    } catch (t: Throwable) {
        operationEnd(
            handle,
            false,
            t.message ?: "operation failed",
        )
        // Rethrown unchanged, so callers see the original error after it is recorded.
        throw t
    }
}

/**
 * The top-level telemetry façade. It owns the queue and the batcher runtime,
 * and exposes the entry points the rest of the SDK calls for operation spans,
 * HTTP child spans, logs and crash / ANR signals.
 *
 *  - **Pending state.** Before the first [applyConfiguration] call the state is
 *    [RuntimeState.Pending]: operations are still timed, traced and sampled,
 *    but items are not exported — they accumulate in a bounded in-memory
 *    buffer (at most [MAX_PENDING_BUFFER] items, oldest dropped) and are
 *    replayed through the resolved gate once a configuration activates a runtime.
 *  - **Disabled state.** When the resolved activation is off, the in-memory
 *    state is cleared inline; the disk purge (kill switch only) runs on
 *    [dispatcher].
 *
 * Thread-safety: a single [ReentrantLock] protects the runtime-mutation
 * paths (state transitions, the meter, activation, the operation stack,
 * currentEnvironment, the pending buffer and the metrics job). JSON encoding
 * and enqueueing run on the serial [dispatcher].
 *
 * @param contextProvider Resolves an Android [Context] on demand.
 * @param directoryProvider Resolves the on-disk queue/config directory.
 * @param resourceAttributesProvider Builds the resource metadata for a runtime.
 * @param environmentProvider Resolves the build environment; defaults to
 *   [buildEnvironment].
 * @param identityProvider Per-call identity source stamped onto each item.
 * @param clientToggleStateProvider Reads the client's tri-state diagnostics
 *   opt-in; re-read on every activation resolution.
 * @param debugModeEnabledProvider Reads whether the debug mode is enabled.
 * @param isAnrAlreadyReported Asks whether an ANR log has already been
 *   emitted for the given key.
 * @param markAnrReported Records an ANR log emission for the given key.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class TelemetryController(
    private val contextProvider: () -> Context? = DefaultContextProvider,
    private val directoryProvider: () -> File? = {
        contextProvider()?.let { File(it.filesDir, TELEMETRY_DIRECTORY) }
    },
    private val httpClient: OkHttpClient,
    private val resourceAttributesProvider: () -> TelemetryResourceAttributes,
    environmentProvider: (() -> BuildEnvironment)? = null,
    private val sessionIdProvider: () -> String = DefaultSessionIdProvider,
    private val identityProvider: () -> TelemetryIdentity = { TelemetryIdentity() },
    private val clientToggleStateProvider: () -> TelemetryToggleState = {
        TelemetryToggleState.UNSET
    },
    private val debugModeEnabledProvider: () -> Boolean = { false },
    private val sensitiveValuesProvider: () -> List<String> = { emptyList() },
    private val isAnrAlreadyReported: (String) -> Boolean = { false },
    private val markAnrReported: (String) -> Unit = {},
    private val clock: () -> Long = CurrentTimeMillisClock,
    private val elapsedRealtimeMillis: () -> Long = ElapsedRealtimeClock,
    private val coroutineScope: CoroutineScope = CoroutineScope(
        SupervisorJob() + TELEMETRY_EXCEPTION_HANDLER,
    ),
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1),
    private val metricsTickerIntervalMillis: Long = 60_000L,
    private val exporterFactory: (OkHttpClient) -> TelemetryExporter =
        { TelemetryExporter(it) },
    private val batcherFactory: (
        queue: TelemetryQueue,
        exporter: TelemetryExporter,
        endpoint: String,
        headers: Map<String, String>,
        otelKey: String?,
        resource: JsonObject,
        scope: JsonObject,
    ) -> TelemetryBatcher = { queue, exporter, endpoint, headers, otelKey, resource, scope ->
        TelemetryBatcher(
            queue,
            exporter,
            endpoint,
            headers,
            otelKey,
            resource,
            scope,
            coroutineScope,
            dispatcher,
        )
    },
) {

    private val lock = ReentrantLock()

    /** On-disk queue; consults the current family gate through [isFamilyAllowed]. */
    private val queue: TelemetryQueue = TelemetryQueue(
        directoryProvider,
        clock,
        ::isFamilyAllowed,
    )

    /**
     * Memoised auto-detected build environment. Stored unlocked: the detection
     * is idempotent, so a race at worst repeats it. A failed or context-less
     * detection is not memoised.
     */
    @Volatile
    private var detectedEnvironment: BuildEnvironment? = null

    /** Host app package name, version name and label, resolved once. */
    val appInfo: TelemetryAppInfo by lazy {
        val context = contextProvider()
        val packageInfo = runCatching {
            // Lookups that throw yield null. The package name then falls back to the context's,
            // and the label falls back to the package name, then to "".
            context?.let { it.packageManager.getPackageInfo(it.packageName, 0) }
        }.getOrNull()
        val label = runCatching {
            context?.let { it.packageManager.getApplicationLabel(it.applicationInfo).toString() }
        }.getOrNull()
        TelemetryAppInfo(
            packageInfo?.packageName ?: context?.packageName ?: "",
            packageInfo?.versionName ?: "",
            label ?: packageInfo?.packageName ?: "",
        )
    }

    /** Resolves and memoises the auto-detected build environment. */
    val buildEnvironment: BuildEnvironment
        get() = detectedEnvironment
            ?: contextProvider()?.let { context ->
                runCatching { BuildEnvironmentDetector.detect(context) }.getOrNull()
                    ?.also { detectedEnvironment = it }
            }
            ?: BuildEnvironment.unknown

    // The injected [environmentProvider] wins when supplied; otherwise the
    // memoised build environment is used.
    private val resolveEnvironment: () -> BuildEnvironment =
        environmentProvider ?: { buildEnvironment }

    private val meter: TelemetryMeter = TelemetryMeter(clock)

    // Starts in Pending, and becomes Active or Disabled only through applyConfiguration or
    // teardown().
    private var state: RuntimeState = RuntimeState.Pending
    private var currentEnvironment: BuildEnvironment? = null
    // Written under the lock together with state, but read lock-free at entry points. It is true
    // only in Disabled.
    @Volatile private var disabledFastPath: Boolean = false
    private val fontAvailabilityPending = AtomicBoolean(true)

    private var activation: TelemetryActivation = TelemetryActivation.OFF

    /**
     * Whether a crash signal may be captured: true exactly when the state is
     * Active and crashDetection is allowed. Refreshed under [lock] at every
     * mutation of [state] or [activation], read lock-free.
     */
    @Volatile
    private var crashCaptureEligibleSnapshot: Boolean = false

    /**
     * Lock-free snapshot of the open operation stack for the JVM crash
     * handler, updated under the lock whenever the stack mutates. Read from
     * the crashing thread, so it must not require the lock.
     */
    @Volatile
    private var openOperationsSnapshot: List<CrashOpenOperation> = emptyList()
    // Guarded by lock. The last element is the innermost open operation.
    private val operationStack: MutableList<OperationHandle> = ArrayList()
    private val pendingBuffer: ArrayDeque<PendingItem> = ArrayDeque()
    private var metricsJob: Job? = null

    // Config reapply state (see [regate] / [applyConfiguration]).
    private var lastAppliedConfiguration: TelemetryConfiguration? = null
    private var lastAppliedWireMode: TelemetryMode? = null
    private var lastAppliedEnvironment: BuildEnvironment? = null
    @Volatile
    private var tornDown: Boolean = false

    // Only ever incremented, by teardown().
    private var teardownGeneration: Long = 0L

    /** Serialises [applyConfiguration] / [regate] with each other. */
    private val configLock = ReentrantLock()

    /** The logging sink forwarding `PLYLogger` messages into [recordLog] (see [attach]). */
    private val logSink: PLYLogging = object : PLYLogging {
        override fun messageLogged(message: PLYMessage) {
            // The logging call site must never throw.
            runCatching { recordLog(message.logLevel, message.message) }
        }
    }

    /** The backgrounding hook registered in [attach]. */
    private val lifecycleObserver = object : DefaultLifecycleObserver {
        // ProcessLifecycleOwner reports onStop when the whole app goes to the background.
        override fun onStop(owner: LifecycleOwner) { flushForBackground() }
    }

    private val lifecycleObserved = AtomicBoolean(false)

    /** Reads the OS ANR exit records (API 30+) and reports them through [recordAnrSignal]. */
    val anrReporter: AnrReporter by lazy {
        // Below API 30, or with no context, the source returns an empty list and nothing is
        // reported.
        AnrReporter(
            recordSource = contextProvider()
                ?.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.R }
                ?.let { SystemAnrExitRecordSource(it) }
                ?: AnrExitRecordSource { emptyList() },
            isEligible = { isActiveWithCrashReportingEnabled() },
            isAlreadyReported = isAnrAlreadyReported,
            markReported = markAnrReported,
            report = { record, timestampMillis, onDurablyEnqueued ->
                recordAnrSignal(record, timestampMillis, onDurablyEnqueued)
            },
        )
    }

    /**
     * JVM uncaught-exception handler. Installed from [applyBackendConfiguration]
     * once crash capture is eligible.
     */
    val jvmCrashExceptionHandler: JvmCrashExceptionHandler = JvmCrashExceptionHandler(
        directoryProvider = directoryProvider,
        isEnabled = ::isEligibleForCrashCaptureLockFree,
        openOperationsSnapshotProvider = ::openOperationsLockFree,
        sessionIdProvider = { runCatching { sessionIdProvider() }.getOrNull() },
    )

    /** Reports the persisted JVM crash records through [recordCrashSignal]. */
    val jvmCrashReporter: JvmCrashReporter by lazy {
        JvmCrashReporter(
            source = FileJvmCrashRecordSource(
                directoryProvider = directoryProvider,
            ),
            isEnabled = { isActiveWithCrashReportingEnabled() },
            recorder = { record, onDurablyEnqueued ->
                recordCrashSignal(record, onDurablyEnqueued)
            },
        )
    }

    /**
     * Registers the `PLYLogger` log sink and the `ProcessLifecycleOwner`
     * backgrounding observer. Idempotent for the lifecycle observer.
     */
    fun attach() {
        PLYLogger.addLogger(logSink)
        // The observer is added at most once. The log sink is added on every call.
        if (lifecycleObserved.compareAndSet(false, true)) {
            // ProcessLifecycleOwner must be touched on the Main thread.
            Handler(Looper.getMainLooper()).post {
                runCatching {
                    ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
                }
            }
        }
    }

    /** An item parked while in [RuntimeState.Pending]. */
    private sealed class PendingItem {
        data class SpanItem(val span: Span) : PendingItem()
        /**
         * A log parked while in [RuntimeState.Pending]. [family] and
         * [severityNumber] are re-checked on replay; [onDurablyEnqueued]
         * fires when the replayed record is accepted by the batcher.
         */
        data class LogItem(
            val record: OtlpLogRecord,
            val severityNumber: Int,
            val family: SignalFamily,
            val onDurablyEnqueued: (() -> Unit)? = null,
        ) : PendingItem()
    }

    // ---- Config-ready transitions ------------------------------------

    /**
     * Resolves the full gate (wire mode + environment + client toggle + debug
     * mode) and reacts to the result: when inactive, the controller switches
     * to Disabled (purging the disk queue on a kill switch); when active, the
     * batcher runtime is rebuilt only if the configuration fingerprint
     * changed, and the pending buffer is replayed into the new runtime.
     *
     * [resetTornDown] clears the teardown latch; [onlyIfUnapplied] skips the
     * whole apply when a configuration has already been applied.
     */
    fun applyConfiguration(
        configuration: TelemetryConfiguration,
        environment: BuildEnvironment,
        wireMode: TelemetryMode,
        resetTornDown: Boolean = true,
        onlyIfUnapplied: Boolean = false,
    ) {
        configLock.withLock {
            // Configuration fields are recorded before the gate is resolved, so regate() reapplies
            // even a configuration that resolved to OFF.
            if (onlyIfUnapplied && lastAppliedConfiguration != null) return
            if (resetTornDown) tornDown = false
            // Recorded so a later regate() reapplies the current config.
            lastAppliedConfiguration = configuration
            lastAppliedWireMode = wireMode
            lastAppliedEnvironment = environment
            val activation = resolveActivation(configuration, environment, wireMode)
            if (!activation.isActive) {
                var purgeQueue = false
                lock.withLock {
                    currentEnvironment = environment
                    this.activation = TelemetryActivation.OFF
                    teardownRuntimeLocked()
                    state = RuntimeState.Disabled
                    disabledFastPath = true
                    operationStack.clear()
                    refreshOpenOperationsSnapshotLocked()
                    pendingBuffer.clear()
                    meter.reset()
                    // The disk queue is purged only on the kill switch (wire mode DISABLED).
                    purgeQueue = wireMode == TelemetryMode.DISABLED
                    refreshCrashCaptureSnapshotLocked()
                }
                // The purge runs on the dispatcher after the lock is released. Other disabling
                // paths keep the disk queue.
                if (purgeQueue) coroutineScope.launch(dispatcher) { queue.purgeAll() }
                return
            }

            val fingerprint = fingerprintOf(configuration, environment)
            // The generation is read together with the fingerprint check so the
            // install below can detect a teardown that happened in between.
            val (fingerprintUnchanged, generationAtStart) = lock.withLock {
                currentEnvironment = environment
                // The meter is cleared when tracing turns from allowed to disallowed. The values
                // kept in Pending are otherwise retained.
                if (this.activation.tracing && !activation.tracing) meter.reset()
                this.activation = activation
                refreshCrashCaptureSnapshotLocked()
                val current = state as? RuntimeState.Active
                (current?.runtime?.fingerprint == fingerprint) to teardownGeneration
            }
            // An unchanged fingerprint keeps the running batcher. Activation was still updated
            // above, so a toggle or debug-mode change takes effect without a rebuild.
            if (fingerprintUnchanged) return

            // Built outside the lock, installed atomically under it.
            val runtime = buildRuntime(configuration, environment, fingerprint)
            val installed = lock.withLock {
                // The gate is re-resolved at install; the runtime is discarded if
                // the controller was torn down meanwhile or is no longer active.
                val currentActivation =
                    resolveActivation(configuration, environment, wireMode)
                // The install is rejected if teardown() ran since the fingerprint check (the
                // generation moved on or tornDown is set), or if the gate re-read now resolves
                // inactive. Without this check, a runtime built outside the lock could resurrect a
                // controller that was already torn down or disabled.
                if (
                    tornDown || teardownGeneration != generationAtStart ||
                    !currentActivation.isActive
                ) {
                    false
                } else {
                    // This stops the previous batcher and cancels its metrics ticker before state
                    // is replaced, so at most one batcher and one ticker are live at a time.
                    teardownRuntimeLocked()
                    if (this.activation.tracing && !currentActivation.tracing) meter.reset()
                    this.activation = currentActivation
                    state = RuntimeState.Active(runtime)
                    disabledFastPath = false
                    runtime.batcher.start()
                    startMetricsTickerLocked(runtime)
                    refreshCrashCaptureSnapshotLocked()
                    true
                }
            }
            if (!installed) return
            // Replay pending items on the dispatcher, then flush without awaiting.
            coroutineScope.launch(dispatcher) {
                val (pending, resolvedActivation) = lock.withLock {
                    // A newer runtime owns the pending buffer.
                    if (!isCurrentBatcher(runtime.batcher)) return@launch
                    val items = pendingBuffer.toList()
                    pendingBuffer.clear()
                    // The activation is captured under the same lock as the buffer copy. The
                    // replay then uses one consistent gate even if activation changes while it
                    // runs.
                    items to activation
                }
                drainPendingBuffer(runtime, pending, resolvedActivation)
                // The flush is skipped if a newer runtime replaced this one during the replay.
                if (isCurrentBatcher(runtime.batcher)) runtime.batcher.flush("activation")
            }
        }
    }

    // ---- Operation spans ---------------------------------------------

    /**
     * Opens an operation span and returns a handle, or null when disabled.
     * The trace is inherited from [parent], else from the top of the
     * operation stack, else a new trace is started. By default the new
     * operation is pushed onto the stack.
     */
    fun operationStart(
        name: String,
        parent: OperationHandle? = null,
        // When false, the operation is timed but not pushed onto the stack, so
        // it does not become the implicit parent of later HTTP spans.
        pushOnStack: Boolean = true,
    ): OperationHandle? {
        // This is a lock-free early exit. The state is rechecked under the lock below because it
        // can change in between.
        if (disabledFastPath) return null
        // Captured on the calling thread.
        val threadContext = TelemetryThreadContext.capture()
        val startElapsedMillis = elapsedRealtimeMillis()
        val startTimeUnixNano = OtlpTime.unixNanoFromEpochMillis(clock())
        lock.withLock {
            if (state is RuntimeState.Disabled) return null
            val effectiveParent = parent ?: operationStack.lastOrNull()
            val traceId = effectiveParent?.traceId ?: TelemetryIds.newTraceId()
            // Children inherit the parent's sampling decision. A new root samples by trace id, and
            // in Pending it is always sampled so that the replay can re-sample at the real rate.
            val sampled = effectiveParent?.sampled ?: sampleLocked(traceId = traceId)
            val handle = OperationHandle(
                spanId = TelemetryIds.newSpanId(),
                traceId = traceId,
                parentSpanId = effectiveParent?.spanId,
                name = name,
                startElapsedMillis = startElapsedMillis,
                startTimeUnixNano = startTimeUnixNano,
                sampled = sampled,
                threadContext = threadContext,
            )
            // Pushing makes this operation the implicit parent of later operations, logs and HTTP
            // spans on any thread until it ends or is abandoned.
            if (pushOnStack) pushOperationLocked(handle)
            return handle
        }
    }

    /**
     * Closes [handle]: removes it from the operation stack, records the
     * duration metric and emits the operation span when sampled.
     * [terminal] adds the `fenteno.operation.terminal` attribute; a failed
     * operation gets an error status with the sanitised [errorDescription].
     */
    fun operationEnd(
        handle: OperationHandle?,
        success: Boolean = true,
        errorDescription: String? = null,
        terminal: OperationTerminal? = null,
        // Call-site attributes added to the operation span.
        attributes: List<Pair<String, String>> = emptyList(),
        // Attributes added to this operation's metric only.
        metricAttributes: List<Pair<String, String>> = emptyList(),
    ) {
        if (handle == null) return
        // The end time is derived from the elapsed-realtime delta so a backward
        // wall-clock jump cannot make the end precede the start.
        val endElapsedMillis = elapsedRealtimeMillis()
        // The end time is the start wall time plus the elapsed delta, clamped at 0. For example,
        // elapsed 1_000 ms at start and 1_250 ms at end adds 250 * 1_000_000 = 250_000_000 ns.
        val endTimeUnixNano = handle.startTimeUnixNano +
            ((endElapsedMillis - handle.startElapsedMillis).coerceAtLeast(0L) * 1_000_000L)
        val sessionId = sessionIdProvider()
        val identity = identityNow()
        val routed = lock.withLock {
            if (state is RuntimeState.Disabled) return
            // Removal is by span id, not by popping the top. An operation that ends out of order,
            // or that was already dropped from a full stack, leaves the other entries in place.
            operationStack.removeAll { it.spanId == handle.spanId }
            refreshOpenOperationsSnapshotLocked()
            // The metric is recorded before the sampling decision.
            if (activation.tracing || state is RuntimeState.Pending) {
                val durationMs = endElapsedMillis - handle.startElapsedMillis
                meter.recordOperationDuration(handle.name, success, durationMs, metricAttributes)
            }
            // In Active, the decision is re-taken from the trace id with the live sample rate. A
            // rate change between start and end therefore applies to spans that are still open.
            if (!isSampledNowLocked(handle.traceId, handle.sampled)) return
            val sensitiveValues = sensitiveValuesLocked()
            val attrs = buildList {
                add(
                    KeyValue(
                        key = "fenteno.operation",
                        value = AnyValue.StringValue(handle.name),
                    ),
                )
                terminal?.let {
                    add(
                        KeyValue(
                            key = ATTR_OPERATION_TERMINAL,
                            value = AnyValue.StringValue(it.name),
                        ),
                    )
                }
                attributes.forEach { (name, value) ->
                    add(
                        KeyValue(
                            key = name,
                            value = AnyValue.StringValue(
                                TelemetryLogSanitizer.sanitize(value, sensitiveValues),
                            ),
                        ),
                    )
                }
                addAll(perSignalAttributesLocked(sessionId, identity))
                addAll(handle.threadContext.toAttributes(sensitiveValuesLocked()))
            }
            val spanStatus = if (success) {
                SpanStatus.Unset
            } else {
                SpanStatus.Error(
                    TelemetryLogSanitizer.sanitize(
                        errorDescription ?: "operation failed",
                        sensitiveValues,
                    ),
                )
            }
            val span = Span(
                traceId = handle.traceId,
                spanId = handle.spanId,
                parentSpanId = handle.parentSpanId,
                name = handle.name,
                kind = SpanKind.Internal,
                startTimeUnixNano = handle.startTimeUnixNano,
                endTimeUnixNano = endTimeUnixNano,
                attributes = attrs,
                status = spanStatus,
            )
            // Null means the span was parked or dropped, and ?: return skips enqueueing. Encoding
            // and enqueueing happen outside the lock, on the dispatcher.
            routeSpanLocked(span)?.let { it to span }
        } ?: return
        enqueueAsync(routed.first, TelemetrySignal.TRACES, routed.second.toJson())
    }

    // ---- HTTP child spans --------------------------------------------

    /**
     * Opens an HTTP request handle for [apiPath]. Inherits trace and sampling
     * from the top of the operation stack; without an active operation a new
     * trace is started with its own sampling decision.
     */
    fun httpRequestWillStart(
        method: String,
        apiPath: String,
    ): HttpRequestHandle? {
        if (disabledFastPath) return null
        // Captured on the calling thread.
        val threadContext = TelemetryThreadContext.capture()
        val startElapsedMillis = elapsedRealtimeMillis()
        val startTimeUnixNano = OtlpTime.unixNanoFromEpochMillis(clock())
        lock.withLock {
            if (state is RuntimeState.Disabled) return null
            // The HTTP span parents onto whatever operation is on top of the shared stack,
            // regardless of which thread opened it.
            val parent = operationStack.lastOrNull()
            val traceId = parent?.traceId ?: TelemetryIds.newTraceId()
            val sampled = parent?.sampled ?: sampleLocked(traceId = traceId)
            return HttpRequestHandle(
                traceId = traceId,
                spanId = TelemetryIds.newSpanId(),
                parentSpanId = parent?.spanId,
                sampled = sampled,
                method = method,
                apiPath = apiPath,
                startElapsedMillis = startElapsedMillis,
                startTimeUnixNano = startTimeUnixNano,
                threadContext = threadContext,
            )
        }
    }

    /**
     * Closes an HTTP request handle: records the duration and error metrics
     * for the captured [apiPath] and emits a Client span when sampled. The URL
     * and error type are sanitised before being attached.
     *
     * [fromLocalCache] adds `fenteno.response.from_local_cache=true`;
     * [correlationAttributes] are appended as given.
     */
    fun httpRequestDidEnd(
        handle: HttpRequestHandle?,
        url: String,
        serverAddress: String,
        statusCode: Int?,
        errorType: String?,
        fromLocalCache: Boolean,
        correlationAttributes: List<KeyValue> = emptyList(),
    ) {
        if (handle == null) return
        val endElapsedMillis = elapsedRealtimeMillis()
        val endTimeUnixNano = handle.startTimeUnixNano +
            ((endElapsedMillis - handle.startElapsedMillis).coerceAtLeast(0L) * 1_000_000L)
        val sessionId = sessionIdProvider()
        val identity = identityNow()
        val routed = lock.withLock {
            if (state is RuntimeState.Disabled) return
            val status = metricStatus(statusCode, errorType)
            // Any error type, or a status of 400 or above, counts as an error. A 3xx or 2xx
            // without an error type does not.
            val isError = errorType != null || (statusCode != null && statusCode >= 400)
            if (activation.tracing || state is RuntimeState.Pending) {
                val durationMs = endElapsedMillis - handle.startElapsedMillis
                meter.recordHttpRequestDuration(handle.apiPath, status, durationMs)
                if (isError) meter.recordHttpRequestError(handle.apiPath, status)
            }
            if (!isSampledNowLocked(handle.traceId, handle.sampled)) return
            val spanAttrs = buildList {
                add(
                    KeyValue(
                        key = "http.request.method",
                        value = AnyValue.StringValue(handle.method),
                    ),
                )
                add(
                    KeyValue(
                        key = "url.full",
                        value = AnyValue.StringValue(
                            TelemetryLogSanitizer.sanitizeUrl(url, sensitiveValuesLocked()),
                        ),
                    ),
                )
                add(
                    KeyValue(
                        key = "fenteno.api.path",
                        value = AnyValue.StringValue(handle.apiPath),
                    ),
                )
                add(
                    KeyValue(
                        key = "server.address",
                        value = AnyValue.StringValue(serverAddress),
                    ),
                )
                if (statusCode != null) {
                    add(
                        KeyValue(
                            key = "http.response.status_code",
                            value = AnyValue.IntValue(statusCode.toLong()),
                        ),
                    )
                }
                if (errorType != null) {
                    add(
                        KeyValue(
                            key = "error.type",
                            value = AnyValue.StringValue(
                                TelemetryLogSanitizer.sanitize(errorType, sensitiveValuesLocked()),
                            ),
                        ),
                    )
                }
                if (fromLocalCache) {
                    add(
                        KeyValue(
                            key = "fenteno.response.from_local_cache",
                            value = AnyValue.BoolValue(true),
                        ),
                    )
                }
                addAll(correlationAttributes)
                addAll(perSignalAttributesLocked(sessionId, identity))
                addAll(handle.threadContext.toAttributes(sensitiveValuesLocked()))
            }
            // For example, method "GET" and apiPath "/x" give the span name "GET /x".
            val spanName = "${handle.method} ${handle.apiPath}"
            val spanStatus = if (isError) {
                // Without an error type the status reads "http <code>"; for example, a 404 gives
                // "http 404".
                SpanStatus.Error(
                    TelemetryLogSanitizer.sanitize(
                        errorType ?: "http $statusCode",
                        sensitiveValuesLocked(),
                    ),
                )
            } else {
                SpanStatus.Unset
            }
            val span = Span(
                traceId = handle.traceId,
                spanId = handle.spanId,
                parentSpanId = handle.parentSpanId,
                name = spanName,
                kind = SpanKind.Client,
                startTimeUnixNano = handle.startTimeUnixNano,
                endTimeUnixNano = endTimeUnixNano,
                attributes = spanAttrs,
                status = spanStatus,
            )
            routeSpanLocked(span)?.let { it to span }
        } ?: return
        enqueueAsync(routed.first, TelemetrySignal.TRACES, routed.second.toJson())
    }

    // ---- Logs --------------------------------------------------------

    /**
     * Records a log. Logs below the active runtime's minimum severity (WARN
     * when no runtime is active) are dropped. The message is sanitised against
     * [sensitiveValues] plus the provider's values, and the record is
     * correlated with the operation on top of the stack.
     */
    fun recordLog(
        level: LogLevel,
        message: String,
        sensitiveValues: List<String> = emptyList(),
    ) {
        if (disabledFastPath) return
        // Captured on the calling thread.
        val threadContext = TelemetryThreadContext.capture()
        val nowMillis = clock()
        val sessionId = sessionIdProvider()
        val identity = identityNow()
        val routed = lock.withLock {
            if (state is RuntimeState.Disabled) return
            val severity = severityFor(level)
            // With no active runtime the floor is WARN. In Pending, DEBUG and INFO logs are
            // dropped rather than parked.
            val floor = (state as? RuntimeState.Active)?.runtime?.logsMinSeverity
                ?: LogSeverity.Warn.number
            if (severity.number < floor) return
            val parent = operationStack.lastOrNull()
            val nowNano = OtlpTime.unixNanoFromEpochMillis(nowMillis)
            val record = OtlpLogRecord(
                timeUnixNano = nowNano,
                observedTimeUnixNano = nowNano,
                severity = severity,
                body = TelemetryLogSanitizer.sanitize(
                    message,
                    sensitiveValues + sensitiveValuesLocked(),
                ),
                attributes = perSignalAttributesLocked(sessionId, identity) +
                    threadContext.toAttributes(sensitiveValuesLocked()),
                traceId = parent?.traceId,
                spanId = parent?.spanId,
            )
            routeLogLocked(record, severity.number)?.let { it to record }
        } ?: return
        enqueueAsync(routed.first, TelemetrySignal.LOGS, routed.second.toJson())
    }

    /**
     * Probes which of [fontNames] cannot be resolved on the host app and logs
     * a `DEBUG` summary plus a `WARN` entry listing the missing names. Runs at
     * most once per controller (the first call with a context and a non-empty
     * list consumes the one-shot flag). A probe failure is swallowed.
     */
    fun reportFontAvailability(context: Context?, fontNames: List<String>) {
        if (disabledFastPath || context == null || fontNames.isEmpty()) return
        // The one-shot flag is consumed only after the null-context and empty-list checks pass. A
        // probe failure still consumes it.
        if (!fontAvailabilityPending.compareAndSet(true, false)) return
        val report = runCatching { FontAvailabilityProbe.inspect(context, fontNames) }.getOrNull()
            ?: return
        // This goes through recordLog, so the DEBUG summary is dropped unless the active runtime's
        // minimum severity admits DEBUG.
        recordLog(LogLevel.DEBUG, report.summary)
        if (report.missing.isNotEmpty()) {
            recordLog(
                LogLevel.WARN,
                "Configured fonts missing from the app: ${report.missing.joinToString(", ")}",
            )
        }
    }

    // ---- Gate / environment ------------------------------------------

    /**
     * Resolves the activation for [configuration]. Non-exportable
     * configurations are always off; provider failures fall back to
     * [TelemetryToggleState.UNSET] and debug mode off.
     */
    private fun resolveActivation(
        configuration: TelemetryConfiguration,
        environment: BuildEnvironment,
        wireMode: TelemetryMode,
    ): TelemetryActivation {
        // A non-exportable configuration is OFF before the toggle and debug providers are even
        // read.
        if (!configuration.isExportable) return TelemetryActivation.OFF
        val toggle = runCatching { clientToggleStateProvider() }
            .getOrDefault(TelemetryToggleState.UNSET)
        val debug = runCatching { debugModeEnabledProvider() }.getOrDefault(false)
        return TelemetryGate.resolve(
            wireMode,
            configuration.mode,
            environment,
            toggle,
            debug,
            configuration.tracing,
            configuration.crashDetection,
            configuration.crashReporting,
        )
    }

    /** Whether [family] is currently allowed to emit. */
    private fun isFamilyAllowed(family: SignalFamily): Boolean = lock.withLock {
        isFamilyAllowedLocked(family)
    }

    private fun isFamilyAllowedLocked(family: SignalFamily): Boolean = when (family) {
        SignalFamily.TRACING -> activation.tracing
        SignalFamily.CRASH -> activation.crashDetection
    }

    /** Whether a runtime is active and crash detection is allowed. */
    fun isActiveWithCrashReportingEnabled(): Boolean = lock.withLock {
        state is RuntimeState.Active && activation.crashDetection
    }

    /** Lock-free crash-capture eligibility (see [crashCaptureEligibleSnapshot]). */
    fun isEligibleForCrashCaptureLockFree(): Boolean = crashCaptureEligibleSnapshot

    /**
     * Keeps the OS description up to `dat=` (which starts the intent data),
     * trimmed and cut to [MAX_OS_DESCRIPTION_CHARS] characters, before it is
     * sanitised.
     */
    private fun cutOsDescription(description: String): String =
        description.substringBefore("dat=").trimEnd().take(MAX_OS_DESCRIPTION_CHARS)

    /**
     * Emits an ANR record as a CRASH-family `device.hang` / ERROR log.
     * [onDurablyEnqueued] fires once the record is accepted by the batcher.
     */
    fun recordAnrSignal(
        record: AnrProcessedRecord,
        exitTimestampMillis: Long,
        onDurablyEnqueued: () -> Unit = {},
    ) {
        val observedTimeUnixNano = OtlpTime.unixNanoFromEpochMillis(clock())
        val sessionId = sessionIdProvider()
        val identity = identityNow()
        val routed = lock.withLock {
            // An ANR is emitted only with crash detection allowed. In Pending with activation
            // still OFF this returns, so ANRs are not parked.
            if (state is RuntimeState.Disabled || !activation.crashDetection) return
            val sanitizedDescription = TelemetryLogSanitizer.sanitize(
                cutOsDescription(record.description),
                sensitiveValuesLocked(),
            )
            val attrs = buildList {
                add(KeyValue("fenteno.crash.reason", AnyValue.StringValue("anr")))
                add(
                    KeyValue(
                        "fenteno.crash.attribution",
                        AnyValue.StringValue(record.attribution.wireValue),
                    ),
                )
                if (sanitizedDescription.isNotEmpty()) {
                    add(KeyValue("exception.message", AnyValue.StringValue(sanitizedDescription)))
                }
                add(KeyValue("exception.stacktrace", AnyValue.StringValue(record.stacktraceJson)))
                record.faultingFrame?.let {
                    add(KeyValue("fenteno.crash.faulting_frame", AnyValue.StringValue(it)))
                }
                addAll(perSignalAttributesLocked(sessionId, identity))
            }
            // No trace/span correlation for an ANR.
            val logRecord = OtlpLogRecord(
                timeUnixNano = OtlpTime.unixNanoFromEpochMillis(exitTimestampMillis),
                observedTimeUnixNano = observedTimeUnixNano,
                severity = LogSeverity.Error,
                body = "Fenteno SDK hang detected (${record.attribution.wireValue})",
                attributes = attrs,
                eventName = "device.hang",
            )
            // In Pending, onDurablyEnqueued travels with the parked LogItem and fires on replay.
            // In Active, it is handed to enqueueAsync below. Only one of the two paths runs for a
            // given record.
            routeLogLocked(logRecord, LogSeverity.Error.number, SignalFamily.CRASH, onDurablyEnqueued)
                ?.let { it to logRecord }
        } ?: return
        enqueueAsync(
            routed.first,
            TelemetrySignal.LOGS,
            routed.second.toJson(),
            family = SignalFamily.CRASH,
            onDurablyEnqueued = onDurablyEnqueued,
        )
    }

    /**
     * Emits one error span ("aborted by process crash") per sampled operation
     * that was open when the crash was recorded, ending at the crash time.
     */
    private fun recordAbortedOperations(
        record: JvmCrashPersistedRecord,
        sessionId: String?,
        identity: TelemetryIdentity,
    ) {
        val endTimeUnixNano = OtlpTime.unixNanoFromEpochMillis(record.timestampMillis)
        for (operation in record.openOperations) {
            // Only operations that were sampled when they started are replayed. In Active,
            // routeSpanLocked applies the tracing gate on top of this.
            if (!operation.sampled) continue
            val routed = lock.withLock {
                // This return leaves the whole function. If the state becomes Disabled, the
                // remaining open operations are skipped as well.
                if (state is RuntimeState.Disabled) return
                val attrs = buildList {
                    add(
                        KeyValue(
                            key = "fenteno.operation",
                            value = AnyValue.StringValue(operation.name),
                        ),
                    )
                    addAll(perSignalAttributesLocked(sessionId, identity))
                }
                val span = Span(
                    traceId = operation.traceId,
                    spanId = operation.spanId,
                    parentSpanId = operation.parentSpanId,
                    name = operation.name,
                    kind = SpanKind.Internal,
                    startTimeUnixNano = operation.startTimeUnixNano,
                    // The span must not end before it starts.
                    endTimeUnixNano = endTimeUnixNano.coerceAtLeast(operation.startTimeUnixNano),
                    attributes = attrs,
                    status = SpanStatus.Error("aborted by process crash"),
                )
                routeSpanLocked(span)?.let { it to span }
            }
            if (routed != null) {
                enqueueAsync(routed.first, TelemetrySignal.TRACES, routed.second.toJson(), family = SignalFamily.TRACING)
            }
        }
    }

    /**
     * Emits a persisted JVM crash record as a CRASH-family `device.crash` /
     * FATAL log, correlated with the innermost open operation, followed by the
     * aborted operation spans (see [recordAbortedOperations]).
     * [onDurablyEnqueued] fires once the record is accepted by the batcher.
     */
    fun recordCrashSignal(
        record: JvmCrashPersistedRecord,
        onDurablyEnqueued: () -> Unit = {},
    ) {
        // Thread attributes are added only when the crash record persisted a thread id. A missing
        // thread name becomes "".
        val threadContext = record.threadId?.let {
            TelemetryThreadContext(threadId = it, threadName = record.threadName.orEmpty())
        }
        val observedTimeUnixNano = OtlpTime.unixNanoFromEpochMillis(clock())
        // The session the crash happened in, as persisted.
        val sessionId = record.sessionId
        val identity = identityNow()
        // The last entry of the persisted stack is the innermost operation, so the crash log is
        // correlated with that span.
        val crashSite = record.openOperations.lastOrNull()
        val routed = lock.withLock {
            // This return leaves recordCrashSignal entirely. When the state is Disabled or crash
            // detection is off, no aborted-operation spans are emitted either.
            if (state is RuntimeState.Disabled || !activation.crashDetection) return
            val sanitizedMessage = TelemetryLogSanitizer.sanitize(record.message, sensitiveValuesLocked())
            val attrs = buildList {
                add(KeyValue("fenteno.crash.reason", AnyValue.StringValue("crash")))
                add(
                    KeyValue(
                        "fenteno.crash.attribution",
                        AnyValue.StringValue(record.attribution.wireValue),
                    ),
                )
                add(KeyValue("exception.type", AnyValue.StringValue(record.exceptionType)))
                if (sanitizedMessage.isNotEmpty()) {
                    add(KeyValue("exception.message", AnyValue.StringValue(sanitizedMessage)))
                }
                add(KeyValue("exception.stacktrace", AnyValue.StringValue(record.stacktraceJson)))
                record.faultingFrame?.let {
                    add(KeyValue("fenteno.crash.faulting_frame", AnyValue.StringValue(it)))
                }
                addAll(perSignalAttributesLocked(sessionId, identity))
                if (threadContext != null) {
                    addAll(threadContext.toAttributes(sensitiveValuesLocked()))
                }
            }
            val logRecord = OtlpLogRecord(
                timeUnixNano = OtlpTime.unixNanoFromEpochMillis(record.timestampMillis),
                observedTimeUnixNano = observedTimeUnixNano,
                severity = LogSeverity.Fatal,
                body = "Fenteno SDK crash detected (${record.attribution.wireValue})",
                attributes = attrs,
                traceId = crashSite?.traceId,
                spanId = crashSite?.spanId,
                eventName = "device.crash",
            )
            routeLogLocked(logRecord, LogSeverity.Fatal.number, SignalFamily.CRASH)
                ?.let { it to logRecord }
        }
        // A null routed means the record was parked in Pending (onDurablyEnqueued is not attached
        // on that path) or dropped by the family gate. The aborted spans below are still
        // attempted.
        if (routed != null) {
            enqueueAsync(
                routed.first,
                TelemetrySignal.LOGS,
                routed.second.toJson(),
                family = SignalFamily.CRASH,
                onDurablyEnqueued = onDurablyEnqueued,
            )
        }
        recordAbortedOperations(record, sessionId, identity)
    }

    /**
     * Recomputes [crashCaptureEligibleSnapshot]. Must be called under [lock]
     * after every mutation of [state] or [activation].
     */
    private fun refreshCrashCaptureSnapshotLocked() {
        crashCaptureEligibleSnapshot =
            state is RuntimeState.Active && activation.crashDetection
    }

    /**
     * Backgrounding hook: on the serial dispatcher, snapshots the metrics and
     * flushes the active batcher (not awaited).
     */
    fun flushForBackground() {
        coroutineScope.launch(dispatcher) {
            // The runtime is read under the lock. Snapshot and flush then run outside it, on the
            // serial dispatcher.
            val runtime = lock.withLock {
                (state as? RuntimeState.Active)?.runtime
            } ?: return@launch
            snapshotMetrics(runtime)
            runtime.batcher.flush("background")
        }
    }

    /**
     * Re-applies the last applied configuration. A no-op when [tornDown] or
     * when no configuration has been applied yet.
     */
    fun regate() {
        // This read happens without configLock, as a quick exit. The install step in
        // applyConfiguration still checks tornDown under the lock.
        if (tornDown) return
        configLock.withLock {
            val configuration = lastAppliedConfiguration ?: return
            val environment = lastAppliedEnvironment ?: return
            val wireMode = lastAppliedWireMode ?: return
            // configLock is reentrant, so calling applyConfiguration while it is already held here
            // does not deadlock. resetTornDown = false keeps a teardown latched across a reapply.
            applyConfiguration(
                configuration = configuration,
                environment = environment,
                wireMode = wireMode,
                resetTornDown = false,
            )
        }
    }

    /**
     * Stops the runtime and metrics ticker, clears the operation stack,
     * switches to Disabled and latches [tornDown] so [regate] won't reapply.
     * The disk queue is kept.
     */
    fun teardown() {
        // tornDown is set before taking the lock. A regate() arriving now returns early, and an
        // install already past the fingerprint check fails its tornDown test.
        tornDown = true
        lock.withLock {
            // Makes any in-flight runtime install in applyConfiguration discard itself.
            teardownGeneration++
            teardownRuntimeLocked()
            state = RuntimeState.Disabled
            disabledFastPath = true
            operationStack.clear()
            refreshOpenOperationsSnapshotLocked()
            refreshCrashCaptureSnapshotLocked()
        }
    }

    /** Removes [handle] from the operation stack without emitting a span. */
    fun operationAbandon(handle: OperationHandle?) {
        if (handle == null) return
        lock.withLock {
            operationStack.removeAll { it.spanId == handle.spanId }
            refreshOpenOperationsSnapshotLocked()
        }
    }

    /** Whether [batcher] still belongs to the active runtime. */
    internal fun isCurrentBatcher(batcher: TelemetryBatcher): Boolean = lock.withLock {
        (state as? RuntimeState.Active)?.runtime?.batcher === batcher
    }

    // ---- Test hooks --------------------------------------------------

    /** Test hook — exposes the current batcher (null when no runtime is active). */
    internal fun currentBatcherForTest(): TelemetryBatcher? = lock.withLock {
        (state as? RuntimeState.Active)?.runtime?.batcher
    }

    /** Test hook — snapshots the current meter. */
    internal fun metricsSnapshotForTest(): List<OtlpMetric> = lock.withLock {
        meter.snapshot()
    }

    /** Test hook — exposes the operation stack size. */
    fun operationStackSizeForTest(): Int = lock.withLock {
        operationStack.size
    }

    /** Test hook — exposes the metrics ticker job. */
    internal fun metricsJobForTest(): Job? = lock.withLock { metricsJob }

    /** Test hook — exposes the queue. */
    fun queueForTest(): TelemetryQueue = queue

    // ---- Private helpers ---------------------------------------------

    private fun sensitiveValuesLocked(): List<String> = sensitiveValuesProvider()

    // Pending always samples, so every parked span reaches drainPendingBuffer, which applies the
    // runtime's rate.
    private fun sampleLocked(traceId: String): Boolean = when (val current = state) {
        is RuntimeState.Active -> TraceIdRatioSampler.isSampled(traceId, current.runtime.sampleRate)
        RuntimeState.Pending -> true
        RuntimeState.Disabled -> false
    }

    // In Active the decision is re-taken with the live sample rate; in
    // Pending the start-time decision stands.
    private fun isSampledNowLocked(traceId: String, sampledAtStart: Boolean): Boolean =
        when (val current = state) {
            is RuntimeState.Active -> TraceIdRatioSampler.isSampled(traceId, current.runtime.sampleRate)
            RuntimeState.Pending -> sampledAtStart
            RuntimeState.Disabled -> false
        }

    private fun pushOperationLocked(handle: OperationHandle) {
        // The stack holds at most 8 entries. The 9th push drops the oldest (bottom) entry, which
        // then stops being reported as open on a crash.
        if (operationStack.size >= MAX_OPERATION_STACK) operationStack.removeAt(0)
        operationStack.add(handle)
        refreshOpenOperationsSnapshotLocked()
    }

    private fun refreshOpenOperationsSnapshotLocked() {
        // A new list is built and assigned on every mutation, so the crashing thread always reads
        // a complete, unchanging list without locking.
        openOperationsSnapshot = operationStack.map {
            CrashOpenOperation(
                traceId = it.traceId,
                spanId = it.spanId,
                parentSpanId = it.parentSpanId,
                name = it.name,
                startTimeUnixNano = it.startTimeUnixNano,
                sampled = it.sampled,
            )
        }
    }

    /** The lock-free read of [openOperationsSnapshot]. */
    fun openOperationsLockFree(): List<CrashOpenOperation> = openOperationsSnapshot

    /** Per-signal attributes via [TelemetryPerSignalAttributes.of]. */
    private fun perSignalAttributesLocked(
        sessionId: String?,
        identity: TelemetryIdentity,
    ): List<KeyValue> = TelemetryPerSignalAttributes.of(
        sessionId = sessionId,
        identity = identity,
        buildEnvironment = environmentLocked(),
    )

    /** Resolves the current identity; a provider failure yields the empty identity. */
    private fun identityNow(): TelemetryIdentity =
        runCatching { identityProvider() }.getOrDefault(TelemetryIdentity())

    private fun environmentLocked(): BuildEnvironment {
        currentEnvironment?.let { return it }
        // A provider failure falls back to BuildEnvironment.unknown. Either result is cached in
        // currentEnvironment until applyConfiguration overwrites it.
        val resolved = runCatching { resolveEnvironment() }.getOrDefault(BuildEnvironment.unknown)
        currentEnvironment = resolved
        return resolved
    }

    /**
     * Returns the batcher to enqueue [span] onto, or `null` when the span was
     * parked in the Pending buffer or dropped. In Active the span is exported
     * iff tracing is allowed.
     */
    private fun routeSpanLocked(span: Span): TelemetryBatcher? = when (val current = state) {
        is RuntimeState.Active -> if (activation.tracing) current.runtime.batcher else null
        RuntimeState.Pending -> { pushPendingLocked(PendingItem.SpanItem(span)); null }
        RuntimeState.Disabled -> null
    }

    /**
     * Returns the batcher to enqueue [record] onto, or `null` when the record
     * was parked in the Pending buffer or dropped. In Active the record is
     * exported iff its [family] is allowed.
     */
    private fun routeLogLocked(
        record: OtlpLogRecord,
        severityNumber: Int,
        family: SignalFamily = SignalFamily.TRACING,
        onDurablyEnqueued: (() -> Unit)? = null,
    ): TelemetryBatcher? = when (val current = state) {
        is RuntimeState.Active -> if (isFamilyAllowedLocked(family)) current.runtime.batcher else null
        RuntimeState.Pending -> {
            pushPendingLocked(
                PendingItem.LogItem(
                    record = record,
                    severityNumber = severityNumber,
                    family = family,
                    onDurablyEnqueued = onDurablyEnqueued,
                ),
            )
            null
        }
        RuntimeState.Disabled -> null
    }

    private fun pushPendingLocked(item: PendingItem) {
        // The buffer holds at most 256 items. The 257th item evicts the oldest one.
        if (pendingBuffer.size >= MAX_PENDING_BUFFER) pendingBuffer.removeFirst()
        pendingBuffer.addLast(item)
    }

    /**
     * Encodes [json] and enqueues it on [batcher] from the serial
     * [dispatcher]; [onDurablyEnqueued] fires when the batcher accepts it.
     */
    private fun enqueueAsync(
        batcher: TelemetryBatcher,
        signal: TelemetrySignal,
        json: JsonObject,
        family: SignalFamily = SignalFamily.TRACING,
        onDurablyEnqueued: (() -> Unit)? = null,
    ) {
        coroutineScope.launch(dispatcher) {
            // The callback fires only when enqueue returns true.
            if (batcher.enqueue(signal, encode(json), family)) onDurablyEnqueued?.invoke()
        }
    }

    /** Replays [items] through a freshly-built [runtime]. Runs on the serial dispatcher. */
    private fun drainPendingBuffer(
        runtime: Runtime,
        items: List<PendingItem>,
        activation: TelemetryActivation,
    ) {
        for (item in items) when (item) {
            is PendingItem.SpanItem -> {
                // Tracing must be allowed and the trace sampled at the runtime's rate.
                if (activation.tracing &&
                    TraceIdRatioSampler.isSampled(item.span.traceId, runtime.sampleRate)
                ) {
                    runtime.batcher.enqueue(TelemetrySignal.TRACES, encode(item.span.toJson()))
                }
            }
            is PendingItem.LogItem -> {
                val passesGate = when (item.family) {
                    SignalFamily.TRACING ->
                        activation.tracing && item.severityNumber >= runtime.logsMinSeverity
                    // Crash-family logs ignore the severity floor and depend only on crash
                    // detection.
                    SignalFamily.CRASH -> activation.crashDetection
                }
                if (passesGate) {
                    val enqueued = runtime.batcher.enqueue(
                        TelemetrySignal.LOGS,
                        encode(item.record.toJson()),
                        item.family,
                    )
                    // The callback fires only when the batcher accepts the record, so a rejected
                    // replay leaves the ANR unmarked.
                    if (enqueued) item.onDurablyEnqueued?.invoke()
                }
            }
        }
    }

    /** Builds a new runtime (exporter + batcher) from [configuration]. */
    private fun buildRuntime(
        configuration: TelemetryConfiguration,
        environment: BuildEnvironment,
        fingerprint: String,
    ): Runtime {
        // This cannot fail on the paths shown, because an active activation requires isExportable.
        // If it did throw, the exception would leave applyConfiguration.
        val endpoint = requireNotNull(configuration.endpoint) {
            "isExportable guarantees a non-null endpoint"
        }

        // The resolved environment overrides whatever environment the provider put into the
        // resource attributes.
        val resourceAttributes = resourceAttributesProvider()
            .copy(buildEnvironment = environment)
        val resourceJson = resourceAttributes.toResource().toJson()
        val scopeJson = InstrumentationScope(resourceAttributes.sdkVersion).toJson()
        val exporter = exporterFactory(httpClient)
        val batcher = batcherFactory(
            queue, exporter, endpoint, configuration.headers, configuration.otelKey,
            resourceJson, scopeJson,
        )
        return Runtime(
            fingerprint = fingerprint,
            batcher = batcher,
            sampleRate = configuration.resolvedTracesSampleRate(
                environment.telemetryContext()),
            logsMinSeverity = configuration.logsMinSeverity,
        )
    }

    private fun teardownRuntimeLocked() {
        (state as? RuntimeState.Active)?.runtime?.batcher?.stop()
        metricsJob?.cancel()
        metricsJob = null
    }

    private fun startMetricsTickerLocked(runtime: Runtime) {
        metricsJob?.cancel()
        // The first snapshot is taken one interval after start (60_000 ms by default), not
        // immediately. Cancelling the job ends the loop at the delay.
        metricsJob = coroutineScope.launch(dispatcher) {
            while (isActive) {
                delay(metricsTickerIntervalMillis)
                snapshotMetrics(runtime)
            }
        }
    }

    private fun snapshotMetrics(runtime: Runtime) {
        val snapshot: List<OtlpMetric>
        lock.withLock {
            // Metrics are exported only while tracing is allowed.
            if (!activation.tracing) return
            snapshot = meter.snapshot()
        }
        // The snapshot is enqueued after the lock is released.
        snapshot.forEach { runtime.batcher.enqueue(TelemetrySignal.METRICS, encode(it.toJson())) }
    }

    /** Encodes [json] with the shared [TelemetryJson] instance. */
    private fun encode(json: JsonObject): String =
        TelemetryJson.json.encodeToString(JsonObject.serializer(), json)

    private fun severityFor(level: LogLevel): LogSeverity = when (level) {
        LogLevel.DEBUG -> LogSeverity.Debug
        LogLevel.INFO -> LogSeverity.Info
        LogLevel.WARN -> LogSeverity.Warn
        LogLevel.ERROR -> LogSeverity.Error
    }

    private fun metricStatus(statusCode: Int?, errorType: String?): String = when {
        // Integer division buckets the code: 503 / 100 = 5 gives "5xx", and 404 gives "4xx". A
        // status code takes precedence over the error type.
        statusCode != null -> "${statusCode / 100}xx"
        errorType != null -> "transport_error"
        else -> "unknown"
    }

    /**
     * Applies a backend configuration section (merged under the debug
     * override), then, on the dispatcher, caches the section, reports font
     * availability, reports pending ANRs, installs the crash handler when
     * eligible and reports persisted crashes. Every step is fault-isolated.
     */
    fun applyBackendConfiguration(
        wireSection: JsonElement?,
        configuredFontNames: List<String> = emptyList(),
    ) {
        val wireConfiguration = TelemetryConfiguration.from(wireSection)
        // The apply runs synchronously on the calling thread. The eligibility checks in the
        // coroutine below therefore see its outcome.
        runCatching {
            applyConfiguration(
                TelemetryDebugOverride.fromContext(contextProvider()).mergedOver(wireConfiguration),
                buildEnvironment,
                wireConfiguration.mode,
            )
        }
        coroutineScope.launch(dispatcher) {
            runCatching { TelemetryConfigCache.write(directoryProvider(), wireSection) }
            runCatching { reportFontAvailability(contextProvider(), configuredFontNames) }
            // anrReporter is lazily built on first use here. Its isEnabled is read under the lock
            // when it reports.
            runCatching { anrReporter.reportIfEligible() }
            // Install and report share one runCatching, so an install failure also skips the crash
            // report.
            runCatching {
                if (isEligibleForCrashCaptureLockFree()) {
                    jvmCrashExceptionHandler.install()
                }
                jvmCrashReporter.reportIfEligible()
            }
        }
    }

    /**
     * Applies the cached backend configuration, if any, unless a configuration
     * has already been applied. Skipped when no SDK API key is set.
     */
    fun applyCachedConfiguration() {
        coroutineScope.launch(dispatcher) {
            // A provider failure or a blank key skips the cached apply entirely.
            val apiKey = runCatching { resourceAttributesProvider().sdkApiKey }.getOrNull()
            if (apiKey.isNullOrBlank()) return@launch
            runCatching {
                val cached = TelemetryConfigCache.read(directoryProvider())
                if (cached != null) {
                    val wireConfiguration = TelemetryConfiguration.from(cached)
                    // onlyIfUnapplied makes a configuration already applied from the backend win
                    // over the cached copy.
                    applyConfiguration(
                        TelemetryDebugOverride.fromContext(contextProvider()).mergedOver(wireConfiguration),
                        buildEnvironment,
                        wireConfiguration.mode,
                        onlyIfUnapplied = true,
                    )
                }
            }
        }
    }

    /** Runs [regate] on the dispatcher, fault-isolated. */
    fun regateAsync() {
        coroutineScope.launch(dispatcher) {
            runCatching { regate() }
        }
    }

    /** The immutable runtime held while Active. */
    private class Runtime(
        val fingerprint: String,
        val batcher: TelemetryBatcher,
        val sampleRate: Double,
        // Minimum log severity, also applied when replaying pending logs.
        val logsMinSeverity: Int,
    )

    private sealed class RuntimeState {
        /**
         * Pending is the initial state, and nothing shown returns to it once it is left.
         */
        object Pending : RuntimeState()
        object Disabled : RuntimeState()
        data class Active(val runtime: Runtime) : RuntimeState()
    }

    private companion object {
        const val TELEMETRY_DIRECTORY: String = "fenteno/telemetry"
        private const val MAX_OS_DESCRIPTION_CHARS = 300
        // Bounded operation stack: the oldest entry is dropped when full.
        const val MAX_OPERATION_STACK: Int = 8
        // Bounded in-memory pending buffer: the oldest item is dropped when full.
        const val MAX_PENDING_BUFFER: Int = 256
        // Operation-span attribute naming the operation's terminal state.
        const val ATTR_OPERATION_TERMINAL: String = "fenteno.operation.terminal"

        /**
         * Length-prefixed fingerprint over the configuration inputs that drive
         * the runtime (mode, endpoint, sorted headers, sample rate, minimum log
         * severity, otel key, environment). A content-equal re-apply yields the
         * same fingerprint, so [applyConfiguration] keeps the running runtime.
         */
        fun fingerprintOf(
            configuration: TelemetryConfiguration,
            environment: BuildEnvironment,
        ): String {
            val parts = ArrayList<String>()
            parts.add(configuration.mode.name)
            // A null endpoint or otel key contributes "0:", the same as an empty string.
            parts.add(configuration.endpoint ?: "")
            configuration.headers.toSortedMap().forEach { (k, v) ->
                parts.add(k)
                parts.add(v)
            }
            parts.add(configuration.resolvedTracesSampleRate(environment.telemetryContext()).toString())
            parts.add(configuration.logsMinSeverity.toString())
            parts.add(configuration.otelKey ?: "")
            parts.add(environment.name)
            // Each part is written as "length:value" so that part boundaries cannot blur. For
            // example, "ab","c" gives "2:ab1:c" while "a","bc" gives "1:a2:bc". Plain
            // concatenation would produce "abc" for both.
            return parts.joinToString("") { "${it.length}:$it" }
        }
    }
}
