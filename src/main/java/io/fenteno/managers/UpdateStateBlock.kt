/*
 * Applies a purchase state change. It logs the state, ends the running operation if the state is
 * terminal and reports errors to the optional handler. It then broadcasts the state to the store,
 * the shared state flow and the purchase listener, in that order.
 */
package io.fenteno.managers

import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.models.PLYError

internal suspend fun updateStateBlock(state: State, errorHandler: ((PLYError) -> Unit)? = null) {
        PLYLogger.d("Current state : $state")

        // End the running operation on terminal states before notifying listeners.
        PLYStoreManager.endOperationForTerminalState(state)

        state.error?.let {
            errorHandler?.invoke(it)
            // contentId is cleared on any error, even when no handler is given.
            PLYEvent.contentId = null
        }

        when(state){
            is State.RestorationNoProducts -> {
                // If this state also carries an error, the handler is called twice.
                errorHandler?.invoke(PLYError.NoProductsToRestore)
            }
            else -> {}
        }

        PLYStoreManager.store?.emitState(state)
        PLYStoreManager._purchaseStateEvents.emit(state)
        Fenteno.purchaseListener?.onPurchaseStateChanged(state)
    }
