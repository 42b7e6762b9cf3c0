package io.fenteno.billing

import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYReceiptStatus
import io.fenteno.models.PLYReceiptResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import retrofit2.Response

/**
 * Polls a receipt's validation status from [source] every [delayMillis] ms until it ends, and
 * tells [listener] how it ended. A poll that fails (no answer, or no receipt in it) is retried.
 * After [timeoutMillis] ms of polling the listener gets [ReceiptPollListener.onTimeout].
 *
 * [reset] runs before each poll; the time it takes (waiting for the app to come back to the
 * foreground, say) does not count toward [timeoutMillis], so a receipt isn't given up on while
 * nothing could be done about it.
 */
internal class ReceiptPollEngine(
    private val delayMillis: Int,
    private val timeoutMillis: Long,
    private val source: suspend () -> Response<PLYReceiptResponse>,
    private val listener: ReceiptPollListener,
    private val reset: suspend () -> Unit,
) {
    /** Polls until the receipt ends or the time is up; runs in [scope] and stops when it is cancelled. */
    suspend fun poll(scope: CoroutineScope) {
        var elapsed = 0L
        while (elapsed < timeoutMillis) {
            scope.ensureActive()
            reset()
            val start = System.currentTimeMillis()
            delay(delayMillis.toLong())
            val response = runCatching { source() }
                .onFailure { PLYLogger.w("Unable to fetch the receipt status", it) }
                .getOrNull()
            elapsed += System.currentTimeMillis() - start
            scope.ensureActive()

            val body = response?.takeIf { it.isSuccessful }?.body()
            val receipt = body?.receipt ?: continue
            when (receipt.validationStatus) {
                PLYReceiptStatus.COMPLETED -> return listener.onCompleted(scope, receipt, body.purchases)
                PLYReceiptStatus.FAILED -> return listener.onFailed(receipt)
                PLYReceiptStatus.PENDING -> return listener.onPending(receipt)
                PLYReceiptStatus.TRANSMITTING -> listener.onTransmitting(receipt)
                PLYReceiptStatus.VERIFYING -> {}
                null -> return listener.onAbsent(receipt)
            }
        }
        listener.onTimeout()
    }
}
