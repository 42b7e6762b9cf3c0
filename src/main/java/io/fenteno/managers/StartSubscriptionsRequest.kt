/*
 * Fetches purchases through PLYManager.network, unlike the direct call in
 * fetchRemoteSubscriptionsResponse.
 */
package io.fenteno.managers

import io.fenteno.models.PLYPurchaseResponse
import retrofit2.Response

internal suspend fun startSubscriptionsRequest(): Response<PLYPurchaseResponse> =
    PLYManager.network {
        PLYManager.apiService.getPurchases()
    }
