/*
 * Holds a pending purchase response, with its user id and optional telemetry span, so the whole
 * request can be dropped together.
 */
package io.fenteno.managers

import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.telemetry.OperationHandle
import kotlinx.coroutines.Deferred
import retrofit2.Response

internal class PendingSubscriptionsRequest(
    val userId: String?,
    val response: Deferred<Response<PLYPurchaseResponse>>,
    val span: OperationHandle? = null
) {

    /**
     * Cancels the deferred response, then reports the span as abandoned.
     */
    fun abandon() {
        response.cancel()
        PLYManager.telemetryController.operationAbandon(span)
    }
}
