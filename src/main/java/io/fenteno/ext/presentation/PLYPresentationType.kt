package io.fenteno.ext.presentation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What the backend answered for a placement. Only [NORMAL] and [FALLBACK] presentations are
 * rendered by the SDK; a [CLIENT] one tells the app to show its own paywall (reported back through
 * `Fenteno.clientPresentationDisplayed`/`Closed`), and a [DEACTIVATED] one means nothing is shown.
 * Sent in event properties as `presentation_type`.
 */
@Serializable
enum class PLYPresentationType {
    @SerialName("normal")
    NORMAL,

    @SerialName("fallback")
    FALLBACK,

    @SerialName("deactivated")
    DEACTIVATED,

    @SerialName("client")
    CLIENT,
}
