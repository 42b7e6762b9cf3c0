/*
 * Carries a JVM crash's attribution, frame, exception and stacktrace data with a truncated flag.
 */
package io.fenteno.telemetry.crash

internal data class JvmCrashProcessedRecord(
    val attribution: AnrAttribution,
    val faultingFrame: String?,
    val exceptionType: String,
    val message: String,
    val stacktraceJson: String,
    val truncated: Boolean,
)
