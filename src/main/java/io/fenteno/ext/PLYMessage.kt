/*
 * Holds one log event's text, level, time and optional throwable for listeners.
 */
package io.fenteno.ext

import java.util.Date

data class PLYMessage(
    val message: String,
    val logLevel: LogLevel,
    val date: Date,
    val throwable: Throwable? = null
)
