package io.fenteno.ext

/**
 * Logs [message] at [logLevel] with a link to the documentation page that explains it.
 */
internal fun toLog(message: String, url: String, logLevel: LogLevel) {
    PLYLogger.log("$message More information: $url", logLevel = logLevel)
}

/**
 * [toLog] with the receiver as the message.
 */
@JvmName("toLogMessage")
internal fun String.toLog(url: String, logLevel: LogLevel) = toLog(this, url, logLevel)
