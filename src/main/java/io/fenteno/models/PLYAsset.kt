package io.fenteno.models

import io.fenteno.managers.PLYPresentationManager
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

fun List<PLYAsset>.getImageUrls(): List<String> {
    // Read once so that every asset in one call uses the same mode.
    val isDarkMode = PLYPresentationManager.isDarkModeEnabled()
    return this.filter { it.type == PLYAssetType.IMAGE }
        .mapNotNull { asset ->
            if (isDarkMode) {
                // Prefer the dark variant when it is set, otherwise fall back to the default url.
                asset.darkUrl.takeIf { !it.isNullOrBlank() } ?: asset.url
            } else {
                asset.url
            }
        }
        .filter { it.isNotBlank() }
        .distinct()
}

/**
 * A file that screens will show, listed in `assets_to_prefetch` (of the configuration or of a
 * presentation) so it is downloaded before the screen opens. [darkUrl], when set, is the variant
 * used while the dark theme is on (see `getImageUrls`).
 */
@Serializable
data class PLYAsset(
    @SerialName("type")
    val type: PLYAssetType,
    @SerialName("url")
    val url: String,
    @SerialName("dark_url")
    val darkUrl: String? = null,
)
