package io.fenteno.common

import io.fenteno.ext.PLYLogger

import kotlinx.coroutines.delay

// Warns when an interceptor has not resumed its action within 10 seconds.
internal suspend fun runInterceptorWatchdog(actionType: String) {
    // The warning is logged only if this coroutine is still active after the 10 s delay.
    delay(10_000L)
    PLYLogger.w(
        "[Actions] Interceptor for action $actionType has not resumed after " +
            "10s — the paywall action is still pending (reason=interceptor_pending).",
    )
}
