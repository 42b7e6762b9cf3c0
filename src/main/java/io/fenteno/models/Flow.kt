package io.fenteno.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The flow step a presentation belongs to (a presentation's `flow` object).
 *
 * @property id internal id of the flow
 * @property vendorId console id of the flow
 * @property stepId the step this presentation shows
 * @property version the flow version the step belongs to
 * @property customScreenId set when the step is one of the app's own screens: the id the app's
 *   `PLYCustomScreenProvider` is asked for instead of rendering the presentation
 */
@Serializable
@Parcelize
data class Flow(
    @SerialName("id")
    val id: String? = null,
    @SerialName("vendor_id")
    val vendorId: String? = null,
    @SerialName("step_id")
    val stepId: String? = null,
    @SerialName("version")
    val version: String? = null,
    @SerialName("custom_screen_id")
    val customScreenId: String? = null,
) : Parcelable
