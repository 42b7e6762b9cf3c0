package io.fenteno.internal.presentation.models

import io.fenteno.ext.Fenteno
import io.fenteno.models.PLYPlan
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A text. [text] may hold markdown links and `{{user.…}}` tokens; a label that names a plan by
 * [planId] (its vendor id) also shows that plan's price.
 */
@Serializable
@SerialName("label")
internal data class Label(
    @SerialName("text")
    val text: String = "",
    @SerialName("plan_id")
    val planId: String? = null,
    @SerialName("action")
    override val action: Action? = null,
) : Component() {

    /**
     * The plan this label names, looked up among the app's products; null when the label names
     * none or the plan is unknown.
     */
    suspend fun plan(): PLYPlan? = Fenteno.plan(planId)
}
