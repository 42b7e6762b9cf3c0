package io.fenteno.billing.redemption

import io.fenteno.billing.ReceiptPollListener
import kotlinx.coroutines.CoroutineScope

/**
 * Follows the receipt a redemption created until the backend has validated it, reporting each
 * status to a [ReceiptPollListener].
 */
internal interface RedemptionReceiptPoller {

    /** Polls the status of receipt [receiptId] in [scope] and returns once [listener] got a terminal status. */
    suspend fun poll(receiptId: String, scope: CoroutineScope, listener: ReceiptPollListener)
}
