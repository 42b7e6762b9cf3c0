package io.fenteno.network.dto

import io.fenteno.network.PLYApiPaths.Keys
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The body of every presentation call: the presentation found, or null when the backend had
 * none to show (the managers report that as `PLYError.ProductNotFound`).
 */
@Serializable
internal data class PresentationResponseWrapper(
    @SerialName(Keys.PRESENTATION) val presentation: PresentationResponse? = null,
)
