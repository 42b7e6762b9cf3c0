package io.fenteno.ext

import io.fenteno.models.PLYError

/**
 * An alert the SDK shows to the user on its own, in its default wording. [onDismiss] runs once the
 * user has acknowledged the alert (button, back or outside tap), so the caller learns when the
 * message was seen.
 */
internal sealed class PLYAlertMessage {

    abstract val onDismiss: (() -> Unit)?

    /** A web redemption succeeded: the purchase is now active in the app. */
    class RedemptionSuccess(
        override val onDismiss: (() -> Unit)? = null,
    ) : PLYAlertMessage()

    /**
     * The redemption link has expired and a new one was sent by e-mail; [emailHint] is the masked
     * address when the backend gave one.
     */
    class RedemptionExpired(
        val emailHint: String? = null,
        override val onDismiss: (() -> Unit)? = null,
    ) : PLYAlertMessage()

    /** The redemption link is not valid: no subscription could be retrieved from it. */
    class RedemptionInvalid(
        override val onDismiss: (() -> Unit)? = null,
    ) : PLYAlertMessage()

    /** Something failed inside the app flow; the message depends on [error]. */
    class InAppError(
        val error: PLYError,
        override val onDismiss: (() -> Unit)? = null,
    ) : PLYAlertMessage()
}
