package io.fenteno.models

import io.fenteno.common.ExcludeGenerated
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A campaign listed in the configuration's `campaigns`. A trigger names campaigns by [publicId];
 * [io.fenteno.managers.PLYCampaignManager] opens a campaign's screen only while the campaign is
 * active ([startDate]..[endDate]) and its caps allow it. A cap left out of the payload imposes no
 * limit.
 */
@Serializable
@ExcludeGenerated
data class PLYCampaign(
    @SerialName("public_id")
    val publicId: String,
    // Dates in the backend's date format, read through String.toDate(); null means unbounded on
    // that side (a campaign with neither is inactive).
    @SerialName("start_date")
    val startDate: String? = null,
    @SerialName("end_date")
    val endDate: String? = null,
    @SerialName("exposure_window")
    val exposureWindow: ExposureWindow? = null,
    @SerialName("frequency_cap")
    val frequencyCap: FrequencyCap? = null,
    @SerialName("impression_cap")
    val impressionCap: ImpressionCap? = null,
) {
    /**
     * How long after its first display the campaign may still be shown: [value] in [unit]s.
     */
    @Serializable
    @ExcludeGenerated
    data class ExposureWindow(
        @SerialName("unit")
        val unit: ExposureUnit,
        @SerialName("value")
        val value: Long,
    )

    /**
     * The least spacing between two displays: [value] app sessions or seconds, per [unit].
     */
    @Serializable
    @ExcludeGenerated
    data class FrequencyCap(
        @SerialName("unit")
        val unit: FrequencyUnit,
        @SerialName("value")
        val value: Long,
    )

    /**
     * The most displays the campaign may have: [value] in [unit]s.
     */
    @Serializable
    @ExcludeGenerated
    data class ImpressionCap(
        @SerialName("unit")
        val unit: ImpressionUnit,
        @SerialName("value")
        val value: Int,
    )
}
