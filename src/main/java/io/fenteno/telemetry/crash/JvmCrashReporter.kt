package io.fenteno.telemetry.crash

import androidx.annotation.RestrictTo
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One-shot reporter of the JVM crash persisted by [JvmCrashExceptionHandler] in an earlier run,
 * modelled on [AnrReporter].
 *
 *  - [reportIfEligible] does nothing until [isEnabled]; the first eligible call claims the
 *    one-shot, later calls return at once.
 *  - The record read from [source] is handed to [recorder]; the record is discarded from
 *    [source] only when the recorder calls `onDurablyEnqueued`, so a record that could not be
 *    queued is claimed again at the next start.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class JvmCrashReporter(
    private val source: JvmCrashRecordSource,
    private val isEnabled: () -> Boolean,
    private val recorder: (record: JvmCrashPersistedRecord, onDurablyEnqueued: () -> Unit) -> Unit,
) {
    private val hasRun = AtomicBoolean(false)

    /** Reports the persisted crash, if any, once per instance. Failures are swallowed. */
    fun reportIfEligible() {
        // Checked before the CAS, so an early ineligible call does not use up the one-shot.
        if (!isEnabled()) return
        if (!hasRun.compareAndSet(false, true)) return
        val record = runCatching { source.read() }.getOrNull() ?: return
        runCatching {
            recorder(record) { source.discard() }
        }
    }
}
