package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The payment provider behind a web checkout. [value] is the provider's name in the backend's
 * web-checkout path and in the screen's action parameters. Only the supported providers report the
 * receipt back, so only for them is the receipt polled after the checkout page opens.
 */
@Serializable
enum class PLYWebCheckoutProvider(val value: String) {
    @SerialName("stripe")
    STRIPE("stripe"),

    @SerialName("paddle")
    PADDLE("paddle"),

    @SerialName("other")
    OTHER("other");

    /** Whether the backend tracks this provider's receipts (every provider but [OTHER]). */
    fun isSupported(): Boolean = this != OTHER
}
