package io.fenteno.billing

import io.fenteno.models.PLYReceiptResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlin.jvm.internal.Ref
import retrofit2.Response

/**
 * Process and verify the response from a receipt check.
 * When no retry is left and the server returned an error, reports the failure and stops.
 * Returns null when neither happened.
 */
internal suspend fun CoroutineScope.checkReceiptRetry(
    response: Response<PLYReceiptResponse>,
    manager: ReceiptValidationManager,
    validator: ReceiptValidationManager.Validator,
    maxRetry: Ref.LongRef,
): Unit? {
    val body = response.body()
    val receipt = body?.receipt

    if (response.isSuccessful && receipt != null) {
        manager.verifyReceiptStatus(
            receipt,
            body?.purchases,
            validator,
        )
        return Unit
    }
    // The error is reported only once the retry count is 0. A failed response with retries left
    // returns null so the caller can retry. Unit means the response was handled.
    if (maxRetry.element == 0L) {
        manager.checkingReceiptError(response, validator)
        // This cancels the calling scope so no further polling follows the reported error.
        this@checkReceiptRetry.cancel()
        return Unit
    }
    return null
}
