package io.fenteno.ext.presentation

import android.content.Context

import io.fenteno.common.fentenoScope
import io.fenteno.common.toPLYError
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYPresentationBase.Builder
import io.fenteno.ext.presentation.PLYPresentationBase.Loaded
import io.fenteno.ext.presentation.PLYPresentationBase.Prepared
import io.fenteno.managers.presentation.PLYPresentationPreloader
import io.fenteno.models.PLYError
import io.fenteno.views.presentation.models.PLYTransition

import java.util.concurrent.CancellationException

import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * DSL entry point: builds a [Prepared] presentation by applying [block]
 * to a fresh [Builder].
 */
fun PLYPresentationBase(block: Builder.() -> Unit): Prepared {
    val builder = PLYPresentationBase.builder()
    builder.block()
    return builder.build()
}

/**
 * Suspending load, delegating to [PLYPresentationPreloader.fetchAndLoad].
 */
suspend fun Prepared.preload(): Loaded = PLYPresentationPreloader.fetchAndLoad(this)

/**
 * Callback variant of [preload]. Invokes [callback] with the loaded
 * presentation, or with `null` and the error on failure.
 * Launches on the SDK's `fentenoScope` so the caller does not need a
 * coroutine handle.
 */
fun Prepared.preload(callback: (loaded: Loaded?, error: PLYError?) -> Unit) {
    fentenoScope.launch {
        val loaded = try {
            PLYPresentationPreloader.fetchAndLoad(this@preload)
        } catch (t: CancellationException) {
            // Rethrown so cancelling the scope ends the coroutine instead of reporting
            // cancellation to the callback as a load error.
            throw t
        } catch (t: Throwable) {
            callback(null, t.toPLYError())
            // Returns so the callback runs exactly once; the success call below is reached only
            // when the load produced a value.
            return@launch
        }
        callback(loaded, null)
    }
}

/**
 * **Suspend variant** — load + display in one call. Returns the [Loaded]
 * that was displayed. When [callback] is given it is registered as the
 * dismiss callback. On failure the error state is emitted and the error
 * is thrown.
 */
suspend fun Prepared.display(
    context: Context,
    transition: PLYTransition? = null,
    callback: ((PLYPresentationOutcome) -> Unit)? = null,
): Loaded {
    if (callback != null) onDismissed = callback
    var loaded: Loaded? = null
    try {
        val l = PLYPresentationPreloader.fetchAndLoad(this)
        loaded = l
        l.displayInternal(context, transition)
        mirrorTerminalStateOf(l)
        return l
    } catch (t: CancellationException) {
        // Cancellation propagates as is and emits no Error state.
        throw t
    } catch (t: Throwable) {
        val err = t.toPLYError()
        emitState(PLYPresentationState.Error(err))
        // Set only if the load succeeded, so a display failure is reported on both the base and
        // the loaded presentation.
        loaded?.emitState(PLYPresentationState.Error(err))
        throw err
    }
}

/**
 * **Callback variant** — load + display from one entry point. [callback] is
 * registered as the dismiss callback. [presentation] runs after load
 * succeeds and before the presentation is displayed.
 *
 * Launches on the SDK's `fentenoScope`. On failure the error state is
 * emitted, `onPresented` receives the error and [callback] receives a
 * [PLYPresentationOutcome] carrying it.
 */
fun Prepared.display(
    context: Context,
    transition: PLYTransition? = null,
    presentation: ((loaded: Loaded) -> Unit)? = null,
    callback: (outcome: PLYPresentationOutcome) -> Unit,
) {
    // Registered before launching, so it is in place even if the load fails and this callback
    // receives the error outcome.
    onDismissed = callback

    fentenoScope.launch {
        var loaded: Loaded? = null
        try {
            val l = PLYPresentationPreloader.fetchAndLoad(this@display)
            loaded = l

            // Runs before displayInternal; an exception thrown here takes the failure path and
            // nothing is displayed.
            presentation?.invoke(l)
            l.displayInternal(context, transition)
            mirrorTerminalStateOf(l)
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            val err = t.toPLYError()
            emitState(PLYPresentationState.Error(err))
            loaded?.emitState(PLYPresentationState.Error(err))
            PLYLogger.e("Prepared.display(callback) failed: ${t.message}", t)

            onPresented?.invoke(null, err)
            // Loaded is null when the fetch itself failed.
            callback(PLYPresentationOutcome(loaded, null, null, error = err))
        }
    }
}

/**
 * Mirror the terminal [PLYPresentationState] of the displayed [loaded]
 * presentation onto this [Prepared].
 *
 * Cancels the previous mirror job so a re-entrant `display` on the same
 * base does not leak the prior subscription.
 */
private fun Prepared.mirrorTerminalStateOf(loaded: Loaded) {
    // Each Prepared has its own job slot, so a later display of another base leaves this mirror.
    stateMirrorJob?.cancel()
    val job = fentenoScope.launch {
        loaded.state.collect { state ->
            when (state) {
                is PLYPresentationState.Closed -> {
                    emitState(PLYPresentationState.Closed(state.reason))
                    // Stops collecting after the first terminal state, since the state stream does
                    // not complete on its own.
                    this@launch.cancel()
                }
                is PLYPresentationState.Error -> {
                    emitState(PLYPresentationState.Error(state.error))
                    this@launch.cancel()
                }
                else -> Unit
            }
        }
    }
    stateMirrorJob = job
    job.invokeOnCompletion {
        // Identity check keeps a replaced job's late completion from clearing the newer job.
        if (stateMirrorJob === job) stateMirrorJob = null
    }
}
