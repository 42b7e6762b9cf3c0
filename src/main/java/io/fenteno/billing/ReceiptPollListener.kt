package io.fenteno.billing

import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceipt
import kotlinx.coroutines.CoroutineScope

/**
 * Told by [ReceiptPollEngine] how a polled receipt ends up. Every call but [onTransmitting] ends
 * the polling.
 */
internal interface ReceiptPollListener {
    /** The receipt is validated; [purchases] are the user's purchases when the backend sent them. */
    suspend fun onCompleted(scope: CoroutineScope, receipt: PLYReceipt, purchases: PLYPurchaseResponse?)

    /** The backend refused the receipt. */
    suspend fun onFailed(receipt: PLYReceipt)

    /** The receipt is accepted and being transmitted; polling goes on. */
    suspend fun onTransmitting(receipt: PLYReceipt)

    /** The payment waits for an action outside the app. */
    suspend fun onPending(receipt: PLYReceipt)

    /** The backend answered without a validation status: it has no such receipt. */
    suspend fun onAbsent(receipt: PLYReceipt)

    /** The receipt was not validated within the time allowed. */
    suspend fun onTimeout()
}
