/*
 * Records a thread's id and name and turns them into OTLP attributes. capture reads
 * Thread.currentThread when called, so it must run on the thread being described. toAttributes
 * later masks the name with TelemetryLogSanitizer against the given values.
 */
package io.fenteno.telemetry

import io.fenteno.telemetry.otlp.AnyValue
import io.fenteno.telemetry.otlp.KeyValue

internal data class TelemetryThreadContext(
    val threadId: Long,
    val threadName: String,
) {
    fun toAttributes(sensitiveValues: List<String>): List<KeyValue> = listOf(
        KeyValue("thread.id", AnyValue.IntValue(threadId)),
        KeyValue(
            "thread.name",
            AnyValue.StringValue(TelemetryLogSanitizer.sanitize(threadName, sensitiveValues)),
        ),
    )

    companion object {
        fun capture(): TelemetryThreadContext {
            val thread = Thread.currentThread()
            return TelemetryThreadContext(
                threadId = thread.id,
                threadName = thread.name,
            )
        }
    }
}
