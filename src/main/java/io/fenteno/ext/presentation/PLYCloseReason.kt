package io.fenteno.ext.presentation

/**
 * Why a presentation screen closed. Carried by [PLYPresentationAction.Close],
 * [PLYPresentationAction.CloseAll], [PLYPresentationOutcome.closeReason] and
 * [PLYPresentationState.Closed], so the app can tell a user dismissal from one the SDK or the app
 * asked for.
 */
enum class PLYCloseReason {
    /** The user tapped a close button or a component whose action is `close`/`close_all`. */
    ACTION,

    /** The user pressed the system back button. */
    BACK,

    /** The screen closed itself after a successful purchase or restore. */
    PURCHASE,

    /** The app asked for it, e.g. through `Fenteno.closeAllScreens()`. */
    PROGRAMMATIC,
}
