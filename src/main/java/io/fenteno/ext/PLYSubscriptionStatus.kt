package io.fenteno.ext

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Where a subscription stands in its life, as the backend reports it.
 */
@Serializable
enum class PLYSubscriptionStatus {
    /** Paid and renewing. */
    @SerialName("active")
    ACTIVE,

    /** Still running, but the user turned renewal off. */
    @SerialName("cancelled")
    CANCELLED,

    /** A renewal payment failed; access continues while the store retries. */
    @SerialName("in_grace_period")
    IN_GRACE_PERIOD,

    /** A renewal payment failed and access is suspended while the store retries. */
    @SerialName("on_hold")
    ON_HOLD,

    /** Paused by the user until a date. */
    @SerialName("paused")
    PAUSED,

    @SerialName("expired")
    EXPIRED,

    /** Refunded or revoked by the store. */
    @SerialName("revoked")
    REVOKED,
}
