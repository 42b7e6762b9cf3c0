/*
 * LoggerPort whose five methods all drop their message, throwable and level, passing only their
 * own qualified name to warnPortAccessedBeforeWiring, so each call is flagged by name rather than
 * logged anywhere.
 */
package io.fenteno.internal.contracts

import io.fenteno.ext.LogLevel

internal object NoOpLoggerPort : LoggerPort {
    override fun internalLog(message: String, throwable: Throwable?, level: LogLevel) {
        warnPortAccessedBeforeWiring("LoggerPort.internalLog")
    }
    override fun e(message: String, throwable: Throwable?) {
        warnPortAccessedBeforeWiring("LoggerPort.e")
    }
    override fun log(message: String, throwable: Throwable?, logLevel: LogLevel) {
        warnPortAccessedBeforeWiring("LoggerPort.log")
    }
    override fun i(message: String, throwable: Throwable?) {
        warnPortAccessedBeforeWiring("LoggerPort.i")
    }
    override fun w(message: String, throwable: Throwable?) {
        warnPortAccessedBeforeWiring("LoggerPort.w")
    }
}
