package io.fenteno.models

/**
 * What a redemption error response says: the backend's error [code], a hint of the account's
 * e-mail and a readable [message]. Each is null when the response lacks it.
 */
internal data class PLYErrorEnvelope(
    val code: String? = null,
    val emailHint: String? = null,
    val message: String? = null,
)
