package io.fenteno.ext

import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan

/**
 * The state of the purchase flow (purchase, restore, synchronization, web checkout). Every state
 * the SDK publishes reaches [Fenteno.purchaseState], the purchase-state LiveData and
 * [Fenteno.purchaseListener]. [error] is set on the states that end a flow in failure.
 */
sealed class State {
    /** Why the flow failed; null on the states that carry no failure. */
    var error: PLYError? = null

    /** No store is connected, or nothing happened yet. */
    object Empty : State()

    /** The store is connected and ready to sell. */
    object Setup : State()

    /** A restore was asked for and is running. */
    object RestoreStarted : State()

    /** The user already owns the item being bought. */
    object AlreadyPurchased : State()

    /** The item the store was asked about is not owned by the user. */
    object ItemNotOwned : State()

    /** The store service disconnected. */
    object Disconnected : State()

    /** The store is not available on this device. */
    object NotAvailable : State()

    /** A web checkout's receipt is accepted and being transmitted. */
    object WebCheckoutTransmitting : State()

    /** The purchase (or its validation) failed; [error] says why. */
    object PurchaseFailed : State()

    /** The purchase of [plan] is validated; [plan] is null when it was bought outside the app. */
    data class PurchaseComplete(val plan: PLYPlan? = null) : State()

    /** The purchase of [plan] waits for an action outside the app, such as a payment by cash. */
    data class PurchaseDeferred(val plan: PLYPlan? = null) : State()

    /** A restore validated the purchases found; [plan] is the one restored last. */
    data class RestorationComplete(val plan: PLYPlan?, val isSilent: Boolean) : State()

    /** A restore failed; [error] says why. */
    data class RestorationFailed(val isSilent: Boolean) : State()

    /** A restore found no purchase to restore. */
    data class RestorationNoProducts(val isSilent: Boolean = false) : State()

    /** Consuming the purchase with [token] failed with [message]. */
    data class ConsumedError(val token: String, val message: String?) : State()

    /** The store answered with its error [code]; [error] says what it means. */
    data class Error(val code: Int) : State() {
        /** The message of [error], if any. */
        val message: String?
            get() = error?.message
    }
}
