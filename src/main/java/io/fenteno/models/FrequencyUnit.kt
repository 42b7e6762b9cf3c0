package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unit of a campaign's [PLYCampaign.FrequencyCap]: app sessions elapsed since the last display, or
 * seconds elapsed since it.
 */
@Serializable
enum class FrequencyUnit {
    @SerialName("app_sessions")
    APP_SESSIONS,

    @SerialName("seconds")
    SECONDS,
}
