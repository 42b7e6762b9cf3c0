/*
 * Invokes body once with session, inline, returning when body completes.
 */
package io.fenteno.managers

import kotlinx.coroutines.CoroutineScope

internal suspend inline fun CoroutineScope.sharedRefetchAttempt(
    crossinline body: suspend (Int) -> Unit,
    session: Int,
) {
    body(session)
}
