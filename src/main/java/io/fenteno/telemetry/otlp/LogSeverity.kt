/*
 * Maps each log level to its OTLP wire severity number and text.
 */
package io.fenteno.telemetry.otlp

/** OTLP log severity: wire severityNumber and severityText. */
enum class LogSeverity(val number: Int, val text: String) {
    /**
     * Numbers rise by four from 1 to 21, so a higher number means a more severe level.
     */
    @Suppress("EnumEntryName")
    Trace(1, "TRACE"),

    @Suppress("EnumEntryName")
    Debug(5, "DEBUG"),

    @Suppress("EnumEntryName")
    Info(9, "INFO"),

    @Suppress("EnumEntryName")
    Warn(13, "WARN"),

    @Suppress("EnumEntryName")
    Error(17, "ERROR"),

    @Suppress("EnumEntryName")
    Fatal(21, "FATAL"),
}
