package io.fenteno.internal.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Lays out its [children] one after another, in a column or a row as [orientation] says.
 */
@Serializable
@SerialName("parent")
internal data class ParentComponent(
    @SerialName("orientation")
    val orientation: Orientation = Orientation.VERTICAL,
    @SerialName("children")
    val children: List<Component> = emptyList(),
    @SerialName("action")
    override val action: Action? = null,
) : Component() {

    /**
     * The children in the order they are shown.
     */
    fun components(): List<Component> = children

    @Serializable
    enum class Orientation {
        @SerialName("vertical")
        VERTICAL,

        @SerialName("horizontal")
        HORIZONTAL,
    }
}
