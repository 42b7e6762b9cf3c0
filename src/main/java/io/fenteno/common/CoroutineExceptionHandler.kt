package io.fenteno.common

import io.fenteno.internal.contracts.PortHolder
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Coroutine exception handler that won't crash the SDK process.
 *
 * This handler catches all exceptions thrown in coroutines and logs them
 * instead of letting them propagate.
 */
internal val coroutinesExceptionHandler = CoroutineExceptionHandler { _, ex ->
    // Catch all exceptions thrown in coroutines
    // to prevent the SDK from crashing.
    // Log for debugging purposes only
    runCatching {
        // Logging is wrapped too, so a failing logger cannot throw out of the handler.
        PortHolder.loggerPort.e("Coroutine exception handled: ${ex.message}", ex)
    }
}
