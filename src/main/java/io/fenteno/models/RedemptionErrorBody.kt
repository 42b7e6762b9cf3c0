package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The body of an error answer to POST /redemptions: the usual `error` element (code and
 * messages) plus, for an expired token, a masked hint of the e-mail address the new link was sent
 * to. Read by [PLYApiErrorResponse.parseErrorEnvelope].
 */
@Serializable
internal data class RedemptionErrorBody(
    @SerialName("error")
    val error: PLYApiError? = null,
    @SerialName("email_hint")
    val emailHint: String? = null,
)
