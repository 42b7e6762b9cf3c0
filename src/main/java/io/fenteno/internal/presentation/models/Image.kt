package io.fenteno.internal.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A picture loaded from [url]; [darkUrl], when set, replaces it while the dark theme is on.
 */
@Serializable
@SerialName("image")
internal data class Image(
    @SerialName("url")
    val url: String,
    @SerialName("dark_url")
    val darkUrl: String? = null,
    @SerialName("action")
    override val action: Action? = null,
) : Component() {

    /**
     * The address to load for the current theme.
     */
    fun url(isDarkMode: Boolean): String =
        darkUrl?.takeIf { isDarkMode && it.isNotBlank() } ?: url
}
