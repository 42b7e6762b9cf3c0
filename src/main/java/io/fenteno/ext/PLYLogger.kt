/*
 * Central logger for the library. Every call to log or to the level shortcuts goes through doLog,
 * which may record a formatted line in a bounded in-memory buffer. It then sends one PLYMessage to
 * each registered PLYLogging listener and copies the message to logcat when the diagnostics host
 * port allows it. The recording and logcat settings are read from PortHolder on each call.
 */
package io.fenteno.ext

import android.util.Log

import androidx.annotation.RestrictTo

import io.fenteno.internal.contracts.PortHolder

import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

object PLYLogger {
    const val TAG = "Fenteno"
    const val TAG_INTERNAL = "PLY"
    /**
     * Capacity of the recorded buffer. Once it is full, each new entry evicts the oldest one.
     */
    private const val MAX_LOG_ENTRIES = 200
    private val logs: CopyOnWriteArrayList<String> = CopyOnWriteArrayList()

    private val loggers: CopyOnWriteArrayList<PLYLogging> = CopyOnWriteArrayList()

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun addLogger(logging: PLYLogging) {
        // A logger that is equal to one already registered is not added a second time.
        if(!loggers.contains(logging)) {
            loggers.add(logging)
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun removeAllLoggers() {
        loggers.clear()
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun retrieveLogs(): List<String> {
        return logs.toList()
    }

    fun log(message: String, throwable: Throwable? = null, logLevel: LogLevel = LogLevel.ERROR) {
        doLog(message, throwable, logLevel)
    }

    /**
     * Convenience wrapper for [LogLevel.DEBUG].
     */
    fun d(message: String, throwable: Throwable? = null) {
        doLog(message, throwable, LogLevel.DEBUG)
    }

    /**
     * Convenience wrapper for [LogLevel.INFO].
     */
    fun i(message: String, throwable: Throwable? = null) {
        doLog(message, throwable, LogLevel.INFO)
    }

    /**
     * Convenience wrapper for [LogLevel.WARN].
     */
    fun w(message: String, throwable: Throwable? = null) {
        doLog(message, throwable, LogLevel.WARN)
    }

    /**
     * Convenience wrapper for [LogLevel.ERROR].
     */
    fun e(message: String, throwable: Throwable? = null) {
        doLog(message, throwable, LogLevel.ERROR)
    }

    private fun doLog(message: String, throwable: Throwable?, level: LogLevel) {
        val host = PortHolder.diagnosticsHostPort
        saveLog(message, throwable, level)

        // send the messages through the loggers
        if(loggers.isNotEmpty()) {
            // A single message stamped with the current time is built only when at least one
            // listener exists, and every listener receives that same instance.
            val msg = PLYMessage(message, level, Date(), throwable)
            loggers.forEach { logging ->
                logging.messageLogged(msg)
            }
        }

        // forward to android log if enabled and the level is high enough
        if (host.logcatEnabled && host.logLevel.ordinal <= level.ordinal) {
            when (level) {
                LogLevel.DEBUG -> Log.d(TAG, message, throwable)
                LogLevel.INFO -> Log.i(TAG, message, throwable)
                LogLevel.WARN -> Log.w(TAG, message, throwable)
                LogLevel.ERROR -> Log.e(TAG, message, throwable)
            }
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    fun internalLog(message: String, throwable: Throwable? = null, level: LogLevel = LogLevel.DEBUG) {
        if(isDebug()) {
            when (level) {
                LogLevel.DEBUG -> Log.d(TAG_INTERNAL, message, throwable)
                LogLevel.INFO -> Log.i(TAG_INTERNAL, message, throwable)
                LogLevel.WARN -> Log.w(TAG_INTERNAL, message, throwable)
                LogLevel.ERROR -> Log.e(TAG_INTERNAL, message, throwable)
            }
        }
    }

    private fun saveLog(message: String, throwable: Throwable?, logLevel: LogLevel) {
        if (!PortHolder.diagnosticsHostPort.recordLogs) return
        // A throwable appends its message on a new line, while a null throwable or a null message
        // appends nothing. For example, WARN with "timeout" and an exception message of "socket
        // closed" becomes "WARN: timeout\nsocket closed".
        val throwableInfo = throwable?.message?.let { "\n$it" } ?: ""
        val formatted = "${logLevel.name}: $message$throwableInfo"

        // The lock makes the size check, the eviction and the append one step, so concurrent
        // callers cannot push the buffer past 200 entries.
        synchronized(logs) {
            if (logs.size >= MAX_LOG_ENTRIES) {
                logs.removeAt(0)
            }
            logs.add(formatted)
        }
    }

    private fun isDebug(): Boolean = false
}
