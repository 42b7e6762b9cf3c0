/*
 * Describes a serializable trigger: an optional event name, its actions, campaign ids and a
 * custom-event flag.
 */
package io.fenteno.models

import io.fenteno.internal.presentation.models.Action
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the input take the declared defaults: null, empty lists, or false.
 */
@Serializable
data class PLYTrigger(
    val event: String? = null,
    val actions: List<Action> = emptyList(),
    @SerialName("campaigns")
    val campaignsId: List<String> = emptyList(),
    @SerialName("custom_event")
    val customEvent: Boolean = false
)
