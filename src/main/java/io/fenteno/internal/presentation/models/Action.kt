package io.fenteno.internal.presentation.models

import io.fenteno.ext.ActionType
import io.fenteno.views.presentation.models.PLYTransition
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Something a screen or a campaign trigger does, e.g.
 * `{"type":"open_placement","parameters":{"placement_id":"onboarding"}}`. [parameters] holds the
 * arguments that [type] needs.
 */
@Serializable
data class Action(
    @SerialName("type")
    val type: ActionType,
    @SerialName("parameters")
    val parameters: ActionParameters = ActionParameters(),
) {
    /**
     * An action whose only argument is a url, as a markdown link makes for `navigate`.
     */
    constructor(type: ActionType, parameters: String) : this(type, ActionParameters(url = parameters))
}

/**
 * Arguments of an [Action]; each action type reads the ones it needs and the rest stay null.
 */
@Serializable
data class ActionParameters(
    /** Page of `navigate`, or checkout page of `web_checkout`. */
    @SerialName("url")
    val url: String? = null,
    /** Title shown above the page of `navigate`. */
    @SerialName("title")
    val title: String? = null,
    /** Vendor id of the plan that `purchase` buys. */
    @SerialName("plan_id")
    val planId: String? = null,
    /** Store offer id that `purchase` applies to the plan. */
    @SerialName("offer_id")
    val offerId: String? = null,
    /** Screen that `open_presentation` opens. */
    @SerialName("presentation_id")
    val presentationId: String? = null,
    /** Placement that `open_placement` opens. */
    @SerialName("placement_id")
    val placementId: String? = null,
    /** Flow action that `open_flow_step` runs from the current step. */
    @SerialName("flow_action_id")
    val flowActionId: String? = null,
    /** True when the backend decides the next flow step from conditions. */
    @SerialName("is_conditional")
    val isConditional: Boolean = false,
    /** Transition of the screen that an `open_*` action shows. */
    @SerialName("transition")
    val transition: PLYTransition? = null,
    /** Name of the event that `track_event` sends. */
    @SerialName("event_name")
    val eventName: String? = null,
    /** Client reference that `web_checkout` adds to the checkout url. */
    @SerialName("client_reference_id")
    val clientReferenceId: String? = null,
    /** Query parameter under which `web_checkout` passes the client reference. */
    @SerialName("query_parameter_key")
    val queryParameterKey: String? = null,
    /** Payment provider of `web_checkout`. */
    @SerialName("provider")
    val provider: io.fenteno.models.PLYWebCheckoutProvider? = null,
)
