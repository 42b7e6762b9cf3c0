package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Unit of a campaign's [PLYCampaign.ImpressionCap]: the number of displays. */
@Serializable
enum class ImpressionUnit {
    @SerialName("displays")
    DISPLAYS,
}
