package io.fenteno.internal.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A color for each theme, as `#RRGGBB` or `#AARRGGBB`.
 */
@Serializable
internal data class Colors(
    @SerialName("light")
    val light: String? = null,
    @SerialName("dark")
    val dark: String? = null,
) {
    /**
     * The color of the current theme; the dark theme falls back to the light color when it has none.
     */
    fun forTheme(isDarkMode: Boolean): String? = if (isDarkMode) dark ?: light else light
}
