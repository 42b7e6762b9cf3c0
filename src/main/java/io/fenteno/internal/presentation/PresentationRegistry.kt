package io.fenteno.internal.presentation

import io.fenteno.models.Presentation
import io.fenteno.views.flows.StepActionKey

/**
 * The presentations fetched in this process, kept so that a view can find the one it shows by the
 * ids its request carries, a 521 answer can fall back to the last one, and an unconditional flow
 * step is not fetched twice.
 */
internal object PresentationRegistry {

    /** In registration order, so the last element is the most recent. */
    private val presentations = mutableListOf<Presentation>()

    /** Flow steps by the step and action that lead to them. */
    private val steps = mutableMapOf<StepActionKey, Presentation>()

    /**
     * Adds [presentation]; with a [stepKey] it is also found by [resolveByStep] for that step and
     * action.
     */
    @Synchronized
    fun register(presentation: Presentation, stepKey: StepActionKey? = null) {
        presentations.add(presentation)
        if (stepKey != null) steps[stepKey] = presentation
    }

    /**
     * Drops every presentation that has the given request id, vendor id or placement vendor id;
     * a null id matches nothing.
     */
    @Synchronized
    fun remove(requestId: String?, presentationId: String?, placementId: String?) {
        val matches = { presentation: Presentation ->
            (requestId != null && presentation.requestId == requestId) ||
                (presentationId != null && presentation.vendorId == presentationId) ||
                (placementId != null && presentation.placementVendorId == placementId)
        }
        presentations.removeAll(matches)
        steps.values.removeAll(matches)
    }

    /**
     * The presentation that [key]'s action leads to, if it was fetched before.
     */
    @Synchronized
    fun resolveByStep(key: StepActionKey): Presentation? = steps[key]

    /**
     * The most recent presentation matching the request id, else the vendor id, else the placement
     * vendor id; null when none matches.
     */
    @Synchronized
    fun resolve(requestId: String?, presentationId: String?, placementId: String?): Presentation? {
        val recentFirst = presentations.asReversed()
        return requestId?.let { id -> recentFirst.firstOrNull { it.requestId == id } }
            ?: presentationId?.let { id -> recentFirst.firstOrNull { it.vendorId == id } }
            ?: placementId?.let { id -> recentFirst.firstOrNull { it.placementVendorId == id } }
    }

    /**
     * The presentation registered last, or null when none was.
     */
    @Synchronized
    fun lastOrNull(): Presentation? = presentations.lastOrNull()
}
