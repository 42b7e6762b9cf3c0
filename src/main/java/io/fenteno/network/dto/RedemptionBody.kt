package io.fenteno.network.dto

import io.fenteno.network.PLYApiPaths.Keys
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The body of a web redemption: the token from the redemption link. */
@Serializable
internal data class RedemptionBody(
    @SerialName(Keys.REDEMPTION_TOKEN) val token: String,
)
