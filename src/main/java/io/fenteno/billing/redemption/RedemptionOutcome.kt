/*
 * Turns the final state of a redemption attempt into three forms from one value: a default-branded
 * alert, an event for host listeners that carries the redemption token, and a headless result.
 * Every subclass fixes its own log and telemetry labels. Failure cases fill a missing server
 * message with fixed fallback text. Success writes the token into its redemption properties, while
 * the failure events pass it as a separate field.
 */
package io.fenteno.billing.redemption

import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.models.PLYError
import io.fenteno.models.PLYErrorEnvelope
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.models.PLYWebRedemptionContext
import io.fenteno.models.PLYWebRedemptionResult
import io.fenteno.models.RedemptionProperties
import io.fenteno.models.RedemptionPurchaseContext

/**
 * Redemption outcome. One value drives the customer-visible alert ([toAlert]),
 * the analytics/host event ([toEvent]) and the headless result ([toResult]).
 */
internal sealed class RedemptionOutcome {

    /**
     * Short diagnostic label. Expired only records whether an email hint exists, so the hint
     * itself never reaches the log.
     */
    abstract val logLabel: String

    /** Telemetry terminal-reason label. */
    abstract val telemetryTerminal: String

    /** Default-branding alert for this outcome. */
    abstract fun toAlert(onDismiss: (() -> Unit)? = null): PLYAlertMessage

    /** Analytics event published to host listeners (`PLYEvent.RedemptionConsumed` / `RedemptionFailed`). */
    abstract fun toEvent(token: String?): PLYEvent

    /** Headless [io.fenteno.models.PLYWebRedemptionResult] for this outcome. */
    abstract fun toResult(): PLYWebRedemptionResult

    data class Success(
        val redemption: RedemptionProperties,
        /**
         * Subscription data passed on in [toResult]. May be null.
         */
        val subscription: PLYSubscriptionData? = null,
        /**
         * Replay flag, passed on in [toResult] and shown in [logLabel].
         */
        val replay: Boolean = false,
    ) : RedemptionOutcome() {
        override val logLabel = "success(replay=$replay)"
        override val telemetryTerminal = "success"
        override fun toAlert(onDismiss: (() -> Unit)?) =
            PLYAlertMessage.RedemptionSuccess(onDismiss = onDismiss)
        /**
         * The token replaces whatever token the stored properties held, even when the caller
         * passes null.
         */
        override fun toEvent(token: String?) =
            PLYEvent.RedemptionConsumed(redemption.copy(token = token))
        override fun toResult() = PLYWebRedemptionResult.Success(
            redemption = PLYWebRedemptionContext(subscription),
            replay = replay,
        )
    }

    data class Expired(val error: PLYErrorEnvelope) : RedemptionOutcome() {
        /**
         * With a hint present this reads "expired(hintPresent=true)".
         */
        override val logLabel = "expired(hintPresent=${error.emailHint != null})"
        override val telemetryTerminal = "expired"
        override fun toAlert(onDismiss: (() -> Unit)?) =
            PLYAlertMessage.RedemptionExpired(emailHint = error.emailHint, onDismiss = onDismiss)
        override fun toEvent(token: String?) = PLYEvent.RedemptionFailed(
            code = EXPIRED_REDEMPTION_TOKEN,
            message = error.message ?: "Redemption link has expired.",
            token = token,
        )
        /**
         * The headless message adds a resend notice after the base text. With no server message
         * and hint "x", it reads "Redemption link has expired. A new link was sent to x."; with no
         * hint, it ends at "sent.".
         */
        override fun toResult() = PLYWebRedemptionResult.Failure(
            code = EXPIRED_REDEMPTION_TOKEN,
            message = (error.message ?: "Redemption link has expired.") +
                " A new link was sent" + (error.emailHint?.let { " to $it" } ?: "") + ".",
        )
    }

    /**
     * The alert takes nothing from the envelope; only the event and the result use its message.
     */
    data class Invalid(val error: PLYErrorEnvelope) : RedemptionOutcome() {
        override val logLabel = "invalid"
        override val telemetryTerminal = "invalid"
        override fun toAlert(onDismiss: (() -> Unit)?) =
            PLYAlertMessage.RedemptionInvalid(onDismiss = onDismiss)
        override fun toEvent(token: String?) = PLYEvent.RedemptionFailed(
            code = INVALID_REDEMPTION_TOKEN,
            message = error.message ?: "Redemption link is not valid.",
            token = token,
        )
        override fun toResult() = PLYWebRedemptionResult.Failure(
            code = INVALID_REDEMPTION_TOKEN,
            message = error.message ?: "Redemption link is not valid.",
        )
    }

    /**
     * With no arguments this uses an empty-constructed envelope, so the code may be null and the
     * message falls back to "Redemption failed.".
     */
    data class GenericError(
        val error: PLYErrorEnvelope = PLYErrorEnvelope(),
        /**
         * Purchase context carried by [PLYEvent.RedemptionFailed]. May be null.
         */
        val purchaseContext: RedemptionPurchaseContext? = null,
    ) : RedemptionOutcome() {
        /**
         * A null error code is shown as "genericError(code=none)".
         */
        override val logLabel = "genericError(code=${error.code ?: "none"})"
        override val telemetryTerminal = "generic_error"
        /**
         * The alert shows an unknown error no matter what the envelope's code or message holds.
         */
        override fun toAlert(onDismiss: (() -> Unit)?) =
            PLYAlertMessage.InAppError(error = PLYError.Unknown(), onDismiss = onDismiss)
        /**
         * This is the only event that forwards a purchase context; the server error code passes
         * through unchanged.
         */
        override fun toEvent(token: String?) = PLYEvent.RedemptionFailed(
            code = error.code,
            message = error.message ?: "Redemption failed.",
            token = token,
            purchaseContext = purchaseContext,
        )
        override fun toResult() = PLYWebRedemptionResult.Failure(
            code = error.code,
            message = error.message ?: "Redemption failed.",
        )
    }

    /**
     * Has no payload, so it is a single object; both its event and its result carry a null code
     * and the same fixed message.
     */
    object NetworkError : RedemptionOutcome() {
        override val logLabel = "networkError"
        override val telemetryTerminal = "network_error"
        override fun toAlert(onDismiss: (() -> Unit)?) =
            PLYAlertMessage.InAppError(error = PLYError.Network(null), onDismiss = onDismiss)
        override fun toEvent(token: String?) = PLYEvent.RedemptionFailed(
            code = null,
            message = "Redemption request could not reach the server.",
            token = token,
        )
        override fun toResult() = PLYWebRedemptionResult.Failure(
            code = null,
            message = "Redemption request could not reach the server.",
        )
    }

    companion object {
        /**
         * These error codes are shared by the expired and invalid outcomes' events and results, so
         * host listeners and headless callers see the same string.
         */
        const val EXPIRED_REDEMPTION_TOKEN = "EXPIRED_REDEMPTION_TOKEN"
        const val INVALID_REDEMPTION_TOKEN = "INVALID_REDEMPTION_TOKEN"
        const val CANNOT_REGISTER_USER = "CANNOT_REGISTER_USER"
    }
}
