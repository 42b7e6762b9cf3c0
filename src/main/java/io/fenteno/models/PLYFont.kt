package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A font that the app's screens use, listed in the configuration's `fonts`. Its [name] (the family
 * name, e.g. `Roboto-Bold`) is looked up in the app's assets and resources, and reported with the
 * telemetry so missing fonts show up.
 */
@Serializable
data class PLYFont(
    @SerialName("name")
    val name: String,
)
