package io.fenteno.models

import io.fenteno.internal.presentation.models.Colors
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The close (`header_button`) or back (`back_button`) button drawn over a presentation: whether it
 * is shown and in which colours.
 */
@Serializable
internal data class HeaderButton(
    @SerialName("is_visible")
    val isVisible: Boolean = true,
    @SerialName("colors")
    val colors: Colors? = null,
)
