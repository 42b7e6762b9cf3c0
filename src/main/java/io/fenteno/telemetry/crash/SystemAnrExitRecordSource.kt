package io.fenteno.telemetry.crash

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.annotation.RestrictTo

/**
 * [AnrExitRecordSource] backed by [ActivityManager.getHistoricalProcessExitReasons],
 * with trace text read lazily from [ApplicationExitInfo.traceInputStream].
 */
@RequiresApi(Build.VERSION_CODES.R)
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class SystemAnrExitRecordSource(private val context: Context) : AnrExitRecordSource {

    override fun read(): List<AnrExitRecord> {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return emptyList()

        val reasons = runCatching {
            // Null package means this app; zero pid and maxNum mean all processes and all records.
            am.getHistoricalProcessExitReasons(null, 0, 0)
        }.getOrNull() ?: return emptyList()

        // A record that throws while converting is dropped on its own, without losing the rest of
        // the list.
        return reasons
            .filter { it.reason == ApplicationExitInfo.REASON_ANR }
            .mapNotNull { info -> runCatching { info.toRecord() }.getOrNull() }
    }

    /**
     * traceProvider opens the trace stream only when it is invoked.
     */
    private fun ApplicationExitInfo.toRecord(): AnrExitRecord = AnrExitRecord(
        reason = reason,
        timestampMillis = timestamp,
        pid = pid,
        description = description,
        traceProvider = { readTrace() },
    )

    /**
     * Read the trace stream up to [MAX_TRACE_CHARS] characters. Returns null when the
     * trace is missing, empty or cannot be read.
     */
    private fun ApplicationExitInfo.readTrace(): String? = runCatching {
        traceInputStream?.let { stream ->
            stream.bufferedReader().use { reader ->
                val sb = StringBuilder()
                val buf = CharArray(8 * 1024)
                while (sb.length < MAX_TRACE_CHARS) {
                    // Each read is capped so the total stops at MAX_TRACE_CHARS: after 31 full
                    // 8,192-char reads (253,952), the last read asks for 2,048.
                    val n = reader.read(buf, 0, minOf(buf.size, MAX_TRACE_CHARS - sb.length))
                    if (n <= 0) break
                    sb.appendRange(buf, 0, n)
                }
                if (sb.isEmpty()) null else sb.toString()
            }
        }
    }.getOrNull()

    companion object {
        const val MAX_TRACE_CHARS: Int = 256_000
    }
}
