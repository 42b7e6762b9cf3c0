/*
 * Lets code that only knows the LoggerPort contract write through PLYLogger; the object keeps no
 * state and passes every argument unchanged, including a null throwable.
 */
package io.fenteno.managers

import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.internal.contracts.LoggerPort

/**
 * Delegates each [LoggerPort] call to the corresponding `PLYLogger` method.
 */
internal object PLYManagerLoggerPortAdapter : LoggerPort {
    override fun internalLog(message: String, throwable: Throwable?, level: LogLevel) {
        PLYLogger.internalLog(message, throwable, level)
    }
    override fun e(message: String, throwable: Throwable?) {
        PLYLogger.e(message, throwable)
    }
    override fun w(message: String, throwable: Throwable?) {
        PLYLogger.w(message, throwable)
    }
    /**
     * log takes the level as logLevel while internalLog calls it level; both forward it as given.
     */
    override fun log(message: String, throwable: Throwable?, logLevel: LogLevel) {
        PLYLogger.log(message, throwable, logLevel)
    }
    override fun i(message: String, throwable: Throwable?) {
        PLYLogger.i(message, throwable)
    }
}
