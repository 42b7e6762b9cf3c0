package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a change of plan takes effect and how the remaining time is credited, configured in the
 * console for downgrades, upgrades and changes between plans of equal price.
 */
@Serializable
enum class PLYPlanUpdatePolicy {
    /** At the next renewal. */
    @SerialName("deferred")
    DEFERRED,

    /** At once, without crediting the time left. */
    @SerialName("immediate_without_proration")
    IMMEDIATE_WITHOUT_PRORATION,

    /** At once, crediting the time left against the new plan. */
    @SerialName("immediate_with_time_proration")
    IMMEDIATE_WITH_TIME_PRORATION,
}
