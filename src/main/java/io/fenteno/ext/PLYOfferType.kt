package io.fenteno.ext

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The kind of offer a subscription is currently billed under, as the backend reports it.
 */
@Serializable
enum class PLYOfferType {
    /** The regular price, no offer. */
    @SerialName("none")
    NONE,

    @SerialName("free_trial")
    FREE_TRIAL,

    /** A reduced introductory price. */
    @SerialName("intro_offer")
    INTRO_OFFER,

    /** A promotional offer given to an existing or former subscriber. */
    @SerialName("promo_offer")
    PROMO_OFFER,
}
