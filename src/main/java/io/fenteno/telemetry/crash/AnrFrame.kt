package io.fenteno.telemetry.crash

/** One stack frame of an ANR: class, method, source file, line. */
internal data class AnrFrame(
    val cls: String,
    val mth: String,
    val file: String?,
    val line: Int?,
)
