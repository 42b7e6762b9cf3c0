package io.fenteno.billing.redemption

import io.fenteno.billing.ReceiptPollEngine
import io.fenteno.billing.ReceiptPollListener
import io.fenteno.managers.PLYManager
import io.fenteno.network.PLYApiRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope

/**
 * Polls a redemption's receipt through the backend's receipt-status call, at the configuration's
 * receipt polling frequency and for its number of polls, like a store receipt.
 */
internal class DefaultRedemptionReceiptPoller(
    private val apiRepositoryProvider: () -> PLYApiRepository = { PLYManager.apiService },
) : RedemptionReceiptPoller {

    override suspend fun poll(receiptId: String, scope: CoroutineScope, listener: ReceiptPollListener) {
        val configuration = PLYManager.configuration
        // As for a store receipt: the frequency is in seconds and the timeout counts polls, so the
        // receipt is given up on after that many polls.
        val delayMillis = TimeUnit.SECONDS.toMillis(configuration.receiptStatusPollingFrequency.toLong())
        ReceiptPollEngine(
            delayMillis = delayMillis.toInt(),
            timeoutMillis = delayMillis * configuration.receiptValidationTimeout,
            source = { apiRepositoryProvider().getReceipt(receiptId) },
            listener = listener,
            // A redemption runs while the app is in front (it was opened from a link), so there is
            // nothing to wait for between two polls.
            reset = {},
        ).poll(scope)
    }
}
