package io.fenteno.telemetry

import androidx.annotation.RestrictTo

/**
 * One family's server-supplied enablement matrix. A missing cell means
 * "fall back to the existing whole-family behavior" and therefore must remain
 * distinct from `false`.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal data class TelemetryFamilyMatrix(
    private val cells: Map<TelemetryContext, Boolean>,
) {
    val isEmpty: Boolean get() = cells.isEmpty()

    fun cell(context: TelemetryContext): Boolean? = cells[context]

    /**
     * Overlay cells replace same-context cells and other cells are kept. An empty overlay returns
     * this instance.
     */
    fun overlaidWith(overlay: Map<TelemetryContext, Boolean>): TelemetryFamilyMatrix =
        if (overlay.isEmpty()) this else TelemetryFamilyMatrix(cells + overlay)

    companion object {
        /** All cells absent; every family resolves via its fallback rule. */
        val EMPTY = TelemetryFamilyMatrix(emptyMap())
    }
}
