/*
 * Requests purchases from the API service directly, with no network wrapper.
 */
package io.fenteno.managers

import io.fenteno.models.PLYPurchaseResponse
import retrofit2.Response

internal suspend fun fetchRemoteSubscriptionsResponse(): Response<PLYPurchaseResponse> =
    PLYManager.apiService.getPurchases()
