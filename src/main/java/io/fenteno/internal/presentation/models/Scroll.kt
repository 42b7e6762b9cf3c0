package io.fenteno.internal.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Scrolls its single [child] vertically when it is taller than the screen.
 */
@Serializable
@SerialName("scroll")
internal data class Scroll(
    @SerialName("child")
    val child: Component,
    @SerialName("action")
    override val action: Action? = null,
) : Component()
