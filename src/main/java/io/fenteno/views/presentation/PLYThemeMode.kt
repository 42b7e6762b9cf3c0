package io.fenteno.views.presentation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Light or dark look of the SDK's screens. SYSTEM follows the device's night mode; the chosen
 * mode is sent to the backend with every request and picks the dark variant of images and colors.
 */
@Serializable
enum class PLYThemeMode {
    @SerialName("dark")
    DARK,

    @SerialName("light")
    LIGHT,

    @SerialName("system")
    SYSTEM,
}
