/*
 * Reports a receipt validation that ran out of time: it logs, records a ReceiptFailed event, then
 * routes the failure by flow. A synchronize flow gets only a synchronize error. Any other flow
 * gets a RestorationFailed or PurchaseFailed state through the validator's callback delivery, and
 * its transaction-update telemetry is ended as unsuccessful.
 */
package io.fenteno.billing

import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError

internal fun receiptValidationTimeout(
    manager: ReceiptValidationManager,
    validator: ReceiptValidationManager.Validator,
) {
    PLYLogger.w("Receipt validation timeout")
    val error = PLYError.ReceiptValidationTimeOut
    PLYEventManager.newEvent(
        PLYEvent.ReceiptFailed(
            error,
            manager.store.currentPurchase?.plan?.vendorId,
            PLYSessionManager.lastPurchasedActionPresentation
        )
    )
    // In the synchronize branch the validator's telemetry handle is neither ended nor abandoned
    // here.
    when {
        validator.isSynchronize -> {
            PLYStoreManager.notifySynchronizeError(PLYError.ReceiptValidationTimeOut)
        }
        else -> {
            if (validator.isRestoration) {
                validator.updateState(
                    State.RestorationFailed(validator.isSilent).apply {
                        this.error = PLYError.ReceiptValidationTimeOut
                    }
                )
            } else {
                validator.updateState(
                    State.PurchaseFailed.apply {
                        this.error = PLYError.ReceiptValidationTimeOut
                    }
                )
            }
            // The handle is cleared before it is ended, so any later end or abandon on this
            // validator passes null.
            validator.endTransactionUpdate(false, PLYError.ReceiptValidationTimeOut.message)
        }
    }
}
