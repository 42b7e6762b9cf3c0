package io.fenteno.ext

import io.fenteno.models.PLYPlan

/**
 * Callback of [Fenteno.plan] for Java callers; the plan is null when none has the vendor id.
 */
interface PlanListener {
    fun onSuccess(plan: PLYPlan?)
    fun onFailure(throwable: Throwable)
}
