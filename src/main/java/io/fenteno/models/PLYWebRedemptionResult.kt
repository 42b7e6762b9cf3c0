package io.fenteno.models

/**
 * The outcome of a web redemption (`fenteno://ply/redeem/<token>`), delivered to
 * [io.fenteno.ext.PLYWebRedemptionListener.onRedemptionCompleted].
 */
sealed class PLYWebRedemptionResult {

    /**
     * The purchase made on the web is now attached to this user and the entitlements were refreshed.
     *
     * @property redemption what was redeemed.
     * @property replay true when the token had already been redeemed before (the backend replayed
     *   the earlier redemption instead of creating a new one).
     */
    data class Success(
        val redemption: PLYWebRedemptionContext,
        val replay: Boolean = false,
    ) : PLYWebRedemptionResult()

    /**
     * The redemption did not go through.
     *
     * @property code the backend's error code (`EXPIRED_REDEMPTION_TOKEN`,
     *   `INVALID_REDEMPTION_TOKEN`, …), or null when no server answer was had.
     * @property message a readable explanation.
     */
    data class Failure(
        val code: String?,
        val message: String,
    ) : PLYWebRedemptionResult()
}
