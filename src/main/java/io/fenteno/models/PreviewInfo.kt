package io.fenteno.models

import io.fenteno.views.presentation.PLYThemeMode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Settings of a console preview (a presentation's `preview_info`): the [themeMode] the preview is
 * shown in, which wins over the app's theme mode while the preview is on.
 */
@Serializable
internal data class PreviewInfo(
    @SerialName("theme_mode")
    val themeMode: PLYThemeMode? = null,
)
