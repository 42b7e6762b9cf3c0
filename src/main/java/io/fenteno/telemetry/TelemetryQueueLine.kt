package io.fenteno.telemetry

import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import java.io.File
import kotlinx.serialization.Serializable

/**
 * One serialised queue line. `payload` holds the JSON-encoded signal as a string.
 *
 * Lines without a `family` field deserialise as [SignalFamily.TRACING] via the default.
 */
@Serializable
private data class TelemetryQueueLine(
    val signal: String,
    val payload: String,
    val timestampMillis: Long,
    val family: String = SignalFamily.TRACING.wireName,
)

/**
 * The on-disk telemetry queue shared by the three signals: one JSON line per record in
 * `queue.jsonl` under the telemetry directory, mirrored in memory. Records survive a process
 * death until an export removes them.
 *
 * Ids are assigned in memory as lines are loaded or appended; they are only valid for this
 * instance. Records whose [SignalFamily] is no longer allowed by [isFamilyAllowed] are refused on
 * enqueue and dropped on peek, so a family switched off never leaves the device. Records older
 * than [MAX_AGE_MILLIS] by [clock] are dropped too, and the queue holds at most [MAX_RECORDS]
 * records, the oldest going first. Without a directory the queue works in memory only.
 */
internal class TelemetryQueue(
    private val directoryProvider: () -> File?,
    private val clock: () -> Long,
    private val isFamilyAllowed: (SignalFamily) -> Boolean,
) {
    private class Entry(val id: Long, val line: TelemetryQueueLine)

    private val lock = Any()
    private val entries = ArrayList<Entry>()
    private var nextId = 1L
    private var loaded = false

    /** Whether the most recent [enqueue] wrote its record to disk (false when kept in memory only or refused). */
    @Volatile
    var lastAppendReachedDisk: Boolean = false
        private set

    /**
     * Appends a record for [signal]. Returns true when [signal] has a full batch pending, which
     * is the caller's cue to flush.
     */
    fun enqueue(signal: TelemetrySignal, payloadJson: String, family: SignalFamily): Boolean = synchronized(lock) {
        ensureLoadedLocked()
        if (!isFamilyAllowed(family)) {
            lastAppendReachedDisk = false
            return false
        }
        val line = TelemetryQueueLine(signal.wireName, payloadJson, clock(), family.wireName)
        entries += Entry(nextId++, line)
        if (entries.size > MAX_RECORDS) {
            // The overflow is cut from the oldest end; the file is rewritten to match.
            val overflow = entries.size - MAX_RECORDS
            repeat(overflow) { entries.removeAt(0) }
            logDropped(overflow, "queue full")
            lastAppendReachedDisk = rewriteLocked()
        } else {
            lastAppendReachedDisk = appendLocked(line)
        }
        entries.count { it.line.signal == signal.wireName } >= FLUSH_THRESHOLD
    }

    /**
     * Returns up to [max] records of [signal], oldest first, without removing them. Expired
     * records and records of a family no longer allowed are dropped first.
     */
    fun peek(signal: TelemetrySignal, max: Int): List<TelemetryQueueItem> = synchronized(lock) {
        ensureLoadedLocked()
        val oldest = clock() - MAX_AGE_MILLIS
        val stale = entries.filter { entry ->
            entry.line.timestampMillis < oldest || !isFamilyAllowed(familyOf(entry.line))
        }
        if (stale.isNotEmpty()) {
            removeLocked(stale.map { it.id }.toSet())
            logDropped(stale.size, "expired or gated off")
        }
        entries.asSequence()
            .filter { it.line.signal == signal.wireName }
            .take(max)
            .map { TelemetryQueueItem(it.id, signal, it.line.payload) }
            .toList()
    }

    /** Removes the records with [ids], typically after a successful export. */
    fun remove(ids: List<Long>) {
        synchronized(lock) { removeLocked(ids.toSet()) }
    }

    /** Removes the records with [ids] that will never be sent (unparseable or rejected) and logs the count. */
    fun removeAsDropped(ids: List<Long>) {
        synchronized(lock) {
            val before = entries.size
            removeLocked(ids.toSet())
            logDropped(before - entries.size, "unsendable")
        }
    }

    /** Clears every queued record, in memory and on disk (the kill switch). */
    fun purgeAll() {
        synchronized(lock) {
            entries.clear()
            loaded = true
            runCatching { queueFile()?.delete() }
        }
    }

    private fun removeLocked(ids: Set<Long>) {
        if (ids.isEmpty()) return
        if (entries.removeAll { it.id in ids }) rewriteLocked()
    }

    /**
     * Loads the file once. Lines that do not parse, or that name an unknown signal, are skipped
     * and disappear at the next rewrite.
     */
    private fun ensureLoadedLocked() {
        if (loaded) return
        val file = queueFile() ?: return
        loaded = true
        val lines = runCatching { if (file.exists()) file.readLines() else emptyList() }.getOrDefault(emptyList())
        for (text in lines) {
            if (text.isBlank()) continue
            val line = runCatching { codec.decodeFromString(TelemetryQueueLine.serializer(), text) }.getOrNull()
                ?: continue
            if (TelemetrySignal.entries.none { it.wireName == line.signal }) continue
            entries += Entry(nextId++, line)
        }
    }

    private fun appendLocked(line: TelemetryQueueLine): Boolean = runCatching {
        val file = queueFile() ?: return false
        file.parentFile?.mkdirs()
        file.appendText(codec.encodeToString(TelemetryQueueLine.serializer(), line) + "\n")
        true
    }.getOrDefault(false)

    private fun rewriteLocked(): Boolean = runCatching {
        val file = queueFile() ?: return false
        file.parentFile?.mkdirs()
        // Written beside the queue and renamed over it, so a crash mid-write keeps the old file.
        val temp = File(file.parentFile, "$FILE_NAME.tmp")
        temp.writeText(
            entries.joinToString("") { codec.encodeToString(TelemetryQueueLine.serializer(), it.line) + "\n" },
        )
        temp.renameTo(file)
    }.getOrDefault(false)

    private fun queueFile(): File? = runCatching { directoryProvider() }.getOrNull()?.let { File(it, FILE_NAME) }

    private fun familyOf(line: TelemetryQueueLine): SignalFamily =
        SignalFamily.entries.firstOrNull { it.wireName == line.family } ?: SignalFamily.TRACING

    private fun logDropped(count: Int, why: String) {
        if (count <= 0) return
        PLYLogger.internalLog("telemetry queue: dropped $count record(s) ($why)", level = LogLevel.DEBUG)
    }

    private companion object {
        const val FILE_NAME = "queue.jsonl"
        /** A full export batch of one signal (the batcher sends at most 100 records at a time). */
        const val FLUSH_THRESHOLD = 100
        const val MAX_RECORDS = 1_000
        /** Records a day old are no longer worth sending. */
        const val MAX_AGE_MILLIS = 24L * 60 * 60 * 1000
        val codec = TelemetryJson.json
    }
}
