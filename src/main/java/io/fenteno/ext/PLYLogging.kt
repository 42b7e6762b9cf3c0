package io.fenteno.ext

/**
 * Receives every message the SDK logs, whatever the log level. Add one with
 * `Fenteno.addLogger`.
 */
interface PLYLogging {
    fun messageLogged(message: PLYMessage)
}
