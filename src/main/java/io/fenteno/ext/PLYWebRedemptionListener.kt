package io.fenteno.ext

import io.fenteno.models.PLYWebRedemptionResult

/**
 * Told on the main thread how a web redemption ended. Register it with
 * [Fenteno.Builder.webRedemptionListener].
 */
interface PLYWebRedemptionListener {
    fun onRedemptionCompleted(result: PLYWebRedemptionResult)
}
