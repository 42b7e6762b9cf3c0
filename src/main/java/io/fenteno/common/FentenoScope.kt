package io.fenteno.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/**
 * The SDK's own scope: main thread, a supervisor job so one failure doesn't cancel the rest, and
 * [coroutinesExceptionHandler] so an uncaught exception is logged instead of crashing the app.
 */
internal val fentenoScope: CoroutineScope =
    CoroutineScope(SupervisorJob() + Dispatchers.Main + coroutinesExceptionHandler)

/**
 * A scope owned by one manager: its coroutines run on the main thread under [job], which the
 * manager can cancel, and failures go to [coroutinesExceptionHandler].
 */
interface PLYCoroutineScope : CoroutineScope {
    val job: Job

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main + coroutinesExceptionHandler
}
