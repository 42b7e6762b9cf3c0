package io.fenteno.internal.contracts

import androidx.annotation.RestrictTo
import io.fenteno.ext.LogLevel

/**
 * Logging entry point for the parts that cannot see the SDK's logger directly. The wired
 * implementation forwards to PLYLogger.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface LoggerPort {

    /** Internal diagnostics, shown only in internal debug builds. */
    public fun internalLog(message: String, throwable: Throwable? = null, level: LogLevel = LogLevel.DEBUG)

    /** Public log at [LogLevel.ERROR]. */
    public fun e(message: String, throwable: Throwable? = null)

    /** Public log at [LogLevel.WARN]. */
    public fun w(message: String, throwable: Throwable? = null)

    /** Public log at [LogLevel.INFO]. */
    public fun i(message: String, throwable: Throwable? = null)

    /** Public log at [logLevel]. */
    public fun log(message: String, throwable: Throwable? = null, logLevel: LogLevel = LogLevel.ERROR)

    public companion object {
        /**
         * Default — used before the real implementation is wired.
         */
        public val noOp: LoggerPort = NoOpLoggerPort
    }
}
