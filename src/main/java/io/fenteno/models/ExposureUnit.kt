package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Unit of a campaign's [PLYCampaign.ExposureWindow]. */
@Serializable
enum class ExposureUnit {
    @SerialName("seconds")
    SECONDS,
}
