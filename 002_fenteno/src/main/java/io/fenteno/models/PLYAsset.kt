package io.fenteno.models

import io.fenteno.managers.PLYPresentationManager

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
