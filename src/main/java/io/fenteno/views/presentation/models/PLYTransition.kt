package io.fenteno.views.presentation.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How a screen enters: the backend sends one as a presentation's `display_mode`, and an app may pass
 * one to `Fenteno.display`. A null field means "not chosen here", so [withFallback] can fill it.
 */
@Serializable
@Parcelize
data class PLYTransition(
    @SerialName("type")
    val type: PLYTransitionType? = null,
) : Parcelable

/**
 * Kinds of transition; [value] is the wire name, sent as the display-mode override of a request.
 */
@Serializable
enum class PLYTransitionType(val value: String) {
    /** The screen covers the whole window and fades in. */
    @SerialName("fullscreen")
    FULL_SCREEN("fullscreen"),

    /** The screen slides in from the side, like a pushed screen. */
    @SerialName("push")
    PUSH("push"),
}

/**
 * Fills the fields that [transition] leaves null from [fallback]; returns null when neither chooses
 * a type, so the caller keeps its own default.
 */
internal fun withFallback(transition: PLYTransition, fallback: PLYTransition?): PLYTransition? {
    val type = transition.type ?: fallback?.type ?: return null
    return transition.copy(type = type)
}
