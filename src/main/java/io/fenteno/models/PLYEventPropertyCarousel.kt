package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A carousel of the presentation on screen, as sent in an event's `carousels`: which carousel, and
 * the slide it shows.
 */
@Serializable
data class PLYEventPropertyCarousel(
    @SerialName("carousel_id") val carouselId: String? = null,
    @SerialName("selected_slide") val selectedSlide: Int? = null,
)
