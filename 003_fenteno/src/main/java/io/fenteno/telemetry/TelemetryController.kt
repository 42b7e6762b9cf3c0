package io.fenteno.telemetry

import androidx.annotation.RestrictTo

import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger

import java.util.concurrent.CancellationException

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Single uncaught-failure handler shared by telemetry-owned
 * coroutine scopes. Logs the failure **message only** as a warning.
 */
private val TELEMETRY_EXCEPTION_HANDLER: CoroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // A null message is interpolated as the text "null", and the stack trace is not logged.
        PLYLogger.internalLog(
            "telemetry: uncaught coroutine failure (${exception.message})",
            level = LogLevel.WARN,
        )
    }
}

/**
 * Opens an operation named [name] with [TelemetryController.operationStart]
 * and runs the suspending [block] under it; see the handle-based overload.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public suspend inline fun <T> TelemetryController.traceSuspendOperation(
    name: String,
    block: suspend () -> T,
): T = traceSuspendOperation(operationStart(name), block)

/**
 * Runs the suspending [block] under [handle]: ends it as successful when
 * the block returns, abandons it on cancellation, and ends it as failed
 * with the error message (or "operation failed") on any other throwable,
 * which is rethrown.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public suspend inline fun <T> TelemetryController.traceSuspendOperation(
    handle: OperationHandle?,
    block: suspend () -> T,
): T {
    return try {
        val result = block()
        // This sits inside the try, so if operationEnd itself throws, the catch below ends the
        // handle again as failed.
        operationEnd(handle, true, null)
        result
    } catch (c: CancellationException) {
        operationAbandon(handle)
        throw c
    } catch (t: Throwable) {
        operationEnd(
            handle,
            false,
            t.message ?: "operation failed",
        )
        // Rethrown unchanged, so callers see the original error after it is recorded.
        throw t
    }
}
