package io.fenteno.telemetry.crash

import android.os.Build
import androidx.annotation.RestrictTo
import java.util.concurrent.atomic.AtomicBoolean

/** ANR exit reason. */
private const val REASON_ANR = 6

/**
 * One-shot ANR reporter: on an `SDK_INT >= 30` device, when [isEligible],
 * reads the ANR exit records from [recordSource] once, processes each one with
 * [AnrRecordProcessor] and hands the attributed [AnrProcessedRecord] to [report].
 *
 *  - [reportIfEligible] is guarded by an [AtomicBoolean]: the FIRST caller flips
 *    it `false`→`true` and proceeds; every later (concurrent or re-entrant)
 *    caller fails the CAS and returns immediately.
 *  - A record whose `{timestampMillis}:{pid}` id is already in the
 *    [isAlreadyReported] ledger is skipped.
 *  - A reported record is marked via [markReported] only when [report] invokes
 *    its `onSent` callback.
 *  - A record with a non-blank dump that [AnrRecordProcessor] does not
 *    attribute is marked without being reported; a record without a dump is
 *    left unmarked.
 *
 * This class is pure JVM logic — the platform lookup is the [recordSource], the
 * eligibility gate is [isEligible], and the ledger + reporting are injected
 * collaborators — so it is unit-testable without a real `ApplicationExitInfo`.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class AnrReporter(
    private val recordSource: AnrExitRecordSource,
    private val isEligible: () -> Boolean,
    /** `true` when the `{timestampMillis}:{pid}` id was already reported. */
    private val isAlreadyReported: (sourceId: String) -> Boolean,
    /** Marks the `{timestampMillis}:{pid}` id reported. */
    private val markReported: (sourceId: String) -> Unit,
    /**
     * Dispatches the record; receives the record, its exit timestamp and an
     * `onSent` callback that marks the record reported in the ledger.
     */
    private val report: (record: AnrProcessedRecord, sourceTimestamp: Long, onSent: () -> Unit) -> Unit,
    private val sdkInt: Int = Build.VERSION.SDK_INT,
) {
    /** Flipped once by a CAS so the capture runs at most once per instance. */
    private val hasRun = AtomicBoolean(false)

    /**
     * Run the one-shot capture+report if eligible. Failures while reading or
     * reporting the records are swallowed.
     */
    fun reportIfEligible() {
        // These checks run before the CAS, so an early ineligible call does not use up the
        // one-shot; a later eligible call still runs.
        if (sdkInt < ANR_MIN_SDK_INT) return
        if (!isEligible()) return
        // Exactly-once: only the first caller past this point does the work.
        if (!hasRun.compareAndSet(false, true)) return

        // A failed read yields no records, but the flag is already set, so this instance never
        // retries.
        val records = runCatching { recordSource.read() }.getOrDefault(emptyList())
        for (exit in records) {
            // Isolate per record: one failing ANR must not abort the rest.
            runCatching { reportOne(exit) }
        }
    }

    private fun reportOne(exit: AnrExitRecord) {
        // Other exit reasons are ignored and never written to the ledger.
        if (exit.reason != REASON_ANR) return

        // Ledger id: the exit's timestamp and pid.
        val sourceId = "${exit.timestampMillis}:${exit.pid}"
        if (isAlreadyReported(sourceId)) return

        // The dump is fetched only for records not yet in the ledger.
        val dumpText = exit.traceProvider()
        val processed = AnrRecordProcessor.process(dumpText, exit.description)
        if (processed == null) {
            // A readable dump with nothing to report is marked so it is not
            // processed again; a missing dump is left unmarked.
            if (!dumpText.isNullOrBlank()) {
                markReported(sourceId)
            }
            return
        }
        // If [report] never calls onSent, the id stays unmarked and the record can be reported
        // again by a later instance.
        report(processed, exit.timestampMillis) {
            markReported(sourceId)
        }
    }

    private companion object {
        /** ANR exit records are read only from this API level on. */
        internal const val ANR_MIN_SDK_INT = 30
    }
}
