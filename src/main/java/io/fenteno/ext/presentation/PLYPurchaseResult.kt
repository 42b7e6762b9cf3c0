package io.fenteno.ext.presentation

/**
 * What happened to purchases while a presentation was shown, reported in
 * [PLYPresentationOutcome.purchaseResult]. A screen closed without any purchase reports
 * [CANCELLED].
 */
enum class PLYPurchaseResult {
    /** A plan was bought from the screen. */
    PURCHASED,

    /** The user's earlier purchases were restored from the screen. */
    RESTORED,

    /** The screen closed without a purchase or restore. */
    CANCELLED,
}
