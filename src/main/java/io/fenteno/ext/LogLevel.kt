package io.fenteno.ext

/**
 * Severity of a log message. The order matters: a message is shown when its level's ordinal is at
 * or above the configured [Fenteno.logLevel].
 */
enum class LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR
}
