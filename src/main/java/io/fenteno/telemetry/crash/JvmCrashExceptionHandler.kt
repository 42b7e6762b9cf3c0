package io.fenteno.telemetry.crash

import androidx.annotation.RestrictTo
import io.fenteno.telemetry.CurrentTimeMillisClock
import java.io.File

/**
 * The process-wide uncaught-exception handler that persists SDK-attributed JVM crashes for the
 * next start (see [JvmCrashReporter]).
 *
 * [install] chains it in front of the current default handler. On an uncaught exception, when
 * [isEnabled] and [JvmCrashProcessor.isAttributed] say so, the throwable is processed and written
 * to `crash.json` in the telemetry directory with the time, the crashing thread, the session and
 * the open operations. The previous handler always runs afterwards, so the host's own crash
 * reporting and the platform's process kill are unchanged.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class JvmCrashExceptionHandler(
    private val directoryProvider: () -> File?,
    private val isEnabled: () -> Boolean,
    private val openOperationsSnapshotProvider: () -> List<CrashOpenOperation>,
    private val sessionIdProvider: () -> String?,
) : Thread.UncaughtExceptionHandler {

    @Volatile
    private var previous: Thread.UncaughtExceptionHandler? = null

    /**
     * Makes this the default handler, remembering the one it replaces. Calling it again while
     * this handler is installed does nothing, so the chain never points back at itself.
     */
    @Synchronized
    fun install() {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        if (current === this) return
        previous = current
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // Persisting must never stop the previous handler from running.
        runCatching { persistIfAttributed(thread, throwable) }
        previous?.uncaughtException(thread, throwable)
    }

    private fun persistIfAttributed(thread: Thread, throwable: Throwable) {
        if (!isEnabled() || !JvmCrashProcessor.isAttributed(throwable)) return
        val processed = JvmCrashProcessor.process(throwable) ?: return
        // The processed record's truncated flag is already inside its stack envelope.
        val record = JvmCrashPersistedRecord(
            attribution = processed.attribution,
            faultingFrame = processed.faultingFrame,
            exceptionType = processed.exceptionType,
            message = processed.message,
            stacktraceJson = processed.stacktraceJson,
            timestampMillis = CurrentTimeMillisClock(),
            threadId = thread.id,
            threadName = thread.name,
            sessionId = runCatching { sessionIdProvider() }.getOrNull(),
            openOperations = runCatching { openOperationsSnapshotProvider() }.getOrDefault(emptyList()),
        )
        JvmCrashFileStore.write(directoryProvider(), record.toJson())
    }
}
