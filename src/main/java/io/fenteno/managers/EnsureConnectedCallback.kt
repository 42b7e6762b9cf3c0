/*
 * Adapts the store's connect callback to a coroutine. Each call resumes the waiting continuation
 * and ignores both the connected flag and the error.
 */
package io.fenteno.managers

import io.fenteno.models.PLYError
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class EnsureConnectedCallback(
    private val continuation: CancellableContinuation<Unit>
) : ((Boolean, PLYError?) -> Unit) {
    override fun invoke(connected: Boolean, error: PLYError?) {
        // The isActive check stops a cancelled coroutine, or a second callback, from resuming
        // again, which would throw.
        if (continuation.isActive) continuation.resume(Unit)
    }
}
