package io.fenteno.ext

/**
 * Told of every change of the purchase state (purchase, restore, synchronization). Set it with
 * [Fenteno.purchaseListener].
 */
interface PurchaseListener {
    fun onPurchaseStateChanged(state: State)
}
