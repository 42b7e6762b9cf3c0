package io.fenteno.ext

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The backend's validation status of a receipt, read while the SDK polls it after a purchase, a
 * restore, a synchronization, a web checkout or a redemption.
 */
@Serializable
enum class PLYReceiptStatus {
    /** Validated; the purchase is granted. */
    @SerialName("completed")
    COMPLETED,

    /** Still being checked with the store; polling goes on. */
    @SerialName("verifying")
    VERIFYING,

    /** Accepted by the store and being transmitted; the purchase can be consumed already. */
    @SerialName("transmitting")
    TRANSMITTING,

    /** The payment waits for an action outside the app. */
    @SerialName("pending")
    PENDING,

    /** Refused; the receipt's error message says why. */
    @SerialName("failed")
    FAILED,
}
