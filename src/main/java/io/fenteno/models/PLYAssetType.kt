package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Kind of a [PLYAsset] to prefetch; only images are downloaded ahead of display.
 */
@Serializable
enum class PLYAssetType {
    @SerialName("image")
    IMAGE,

    @SerialName("video")
    VIDEO,

    @SerialName("lottie")
    LOTTIE,
}
