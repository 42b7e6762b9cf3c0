package io.fenteno.billing

import io.fenteno.managers.PLYManager
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response

/**
 * The polling of a receipt sent for validation: every `receipt_status_polling_frequency` seconds
 * the backend is asked for the receipt's status, at most `receipt_validation_timeout` times. Each
 * answer goes to [checkReceiptRetry], which hands a status to the manager and stops the polling
 * on a final one, or reports the error once no try is left. When every try is used up and the
 * receipt is still not settled, the validation times out.
 */
internal fun checkReceiptPolling(
    manager: ReceiptValidationManager,
    validator: ReceiptValidationManager.Validator,
): suspend CoroutineScope.() -> Unit = {
    val pollingFrequency = PLYManager.configuration.receiptStatusPollingFrequency
    val maxRetry = Ref.LongRef().apply { element = PLYManager.configuration.receiptValidationTimeout }
    while (isActive && maxRetry.element > 0) {
        delay(TimeUnit.SECONDS.toMillis(pollingFrequency.toLong()))
        // Counted before the answer is checked, so the last try's error is the one reported.
        maxRetry.element--
        val receiptId = validator.responseReceipt.id
        val response = if (receiptId != null) {
            PLYManager.network { it.getReceipt(receiptId) }
        } else {
            // Without an id there is nothing to ask for: a local error, like the other calls
            // that can't be made.
            Response.error(599, "no receipt id".toResponseBody())
        }
        checkReceiptRetry(response, manager, validator, maxRetry)
    }
    // Still active: no final status came in time (a final one or a reported error cancels).
    if (isActive) {
        receiptValidationTimeout(manager, validator)
    }
}
