package io.fenteno.storage

import io.fenteno.models.PLYPlan

/**
 * The plans of the user's purchase history as the store last reported it, kept in memory for the
 * session; the products refresh replaces it.
 */
internal object PLYPurchasesStorage {
    private val lock = Any()

    private var history: List<PLYPlan> = emptyList()

    /** The plans of the history, as last set. */
    val purchases: List<PLYPlan>
        get() = synchronized(lock) { history }

    /** Replaces the history with [purchases]. */
    fun set(purchases: List<PLYPlan>) {
        synchronized(lock) { history = purchases.toList() }
    }
}
