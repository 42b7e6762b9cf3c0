package io.fenteno.common

import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan

/**
 * How an action run by [executeAction] ended. Most actions are done as soon as they are started
 * ([Immediate]); a purchase, restore or web checkout ends later, when the store or the checkout
 * answers.
 */
internal sealed class ActionCompletion {
    /** The action did its work when it was started. */
    object Immediate : ActionCompletion()

    /** The purchase or restore went through; [plan] is the plan bought or restored, if known. */
    data class Succeeded(val plan: PLYPlan?) : ActionCompletion()

    /** The user cancelled the store's purchase sheet. */
    object Cancelled : ActionCompletion()

    /** The action failed with [error]. */
    data class Failed(val error: PLYError) : ActionCompletion()

    /** The web checkout page is open; its receipt is polled and reported through the purchase state. */
    object Pending : ActionCompletion()
}
