/*
 * Acts as a function-typed callback that hands a PLYInterceptResult to a suspended coroutine. The
 * AtomicBoolean comes from the constructor, so any code holding the same flag competes for the
 * single resume.
 */
package io.fenteno.ext

import io.fenteno.ext.presentation.PLYPresentationAction
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Resumes the waiting continuation on the first call only; later calls are logged and ignored.
 */
internal class InterceptActionCallback(
    private val resumed: AtomicBoolean,
    private val continuation: CancellableContinuation<PLYInterceptResult>,
    private val actionType: Class<out PLYPresentationAction>,
) : (PLYInterceptResult) -> Unit {
    override fun invoke(result: PLYInterceptResult) {
        // compareAndSet flips false to true atomically, so only one concurrent caller wins.
        // Resuming a continuation twice would throw IllegalStateException.
        if (resumed.compareAndSet(false, true)) {
            continuation.resume(result)
        } else {
            // actionType only labels this warning with the action class's simple name.
            PLYLogger.w(
                "interceptAction callback for ${actionType.simpleName} called multiple times; ignoring"
            )
        }
    }
}
