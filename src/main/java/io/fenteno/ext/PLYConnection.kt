package io.fenteno.ext

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A link of a flow (a presentation's `connections`): running [flowActionId] on step [fromStepId]
 * leads to step [toStepId]; a [isConditional] link is decided by the backend.
 */
@Serializable
internal data class PLYConnection(
    @SerialName("from_step_id")
    val fromStepId: String? = null,
    @SerialName("flow_action_id")
    val flowActionId: String? = null,
    @SerialName("to_step_id")
    val toStepId: String? = null,
    @SerialName("is_conditional")
    val isConditional: Boolean = false,
)
