package io.fenteno.network

import io.fenteno.models.PLYPurchaseReceiptBody
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.models.PLYWebCheckoutReceiptBody
import io.fenteno.network.PLYApiPaths.HEADER_DISPLAY_MODE_OVERRIDE
import io.fenteno.network.PLYApiPaths.QUERY_ACTION_ID
import io.fenteno.network.PLYApiPaths.QUERY_ASYNC
import io.fenteno.network.PLYApiPaths.QUERY_AUTO
import io.fenteno.network.PLYApiPaths.QUERY_PLAN_ID
import io.fenteno.network.PLYApiPaths.QUERY_PRODUCT_ID
import io.fenteno.network.dto.ConfigurationResponse
import io.fenteno.network.dto.PresentationResponseWrapper
import io.fenteno.network.dto.RedemptionBody
import io.fenteno.network.dto.TransferStatusResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * The backend calls other than the targeted presentations: configuration, presentations by id
 * and flow steps, purchases, receipts, user transfer, redemption and web checkout. Each call
 * hands back the raw Retrofit response, so a non-2xx answer never throws and the managers read
 * its code and error body themselves.
 */
internal class PLYApiRepository(
    private val service: PaywallService
) {
    /**
     * The routes are in [PLYApiPaths]. The API key travels in the X-API-KEY header that
     * NetworkInterceptor adds, and the user in its anonymous and vendor id headers. A null header
     * or query value is left out of the request.
     */
    internal interface ApiService {
        @GET(PLYApiPaths.CONFIGURATION)
        suspend fun getConfiguration(
            @Header("Cache-Control") cacheControl: String?
        ): Response<ConfigurationResponse>

        @GET(PLYApiPaths.PRESENTATION)
        suspend fun getPresentation(
            @Path("presentationId") presentationId: String?,
            @Query(QUERY_PRODUCT_ID) productId: String?,
            @Query(QUERY_PLAN_ID) planId: String?,
            @Query(QUERY_ASYNC) async: Boolean,
            @QueryMap queryOptions: Map<String, String>,
            @Header(HEADER_DISPLAY_MODE_OVERRIDE) displayModeOverride: String?
        ): Response<PresentationResponseWrapper>

        @GET(PLYApiPaths.FLOW_FIRST_STEP)
        suspend fun getPresentationForFlow(
            @Path("flowId") flowId: String,
            @Header(HEADER_DISPLAY_MODE_OVERRIDE) displayModeOverride: String?
        ): Response<PresentationResponseWrapper>

        @GET(PLYApiPaths.FLOW_NEXT_STEP)
        suspend fun getPresentationForFlowAction(
            @Path("flowId") flowId: String,
            @Path("version") version: String,
            @Path("stepId") stepId: String,
            @Query(QUERY_ACTION_ID) flowActionId: String?,
            @Query(QUERY_ASYNC) async: Boolean
        ): Response<PresentationResponseWrapper>

        @GET(PLYApiPaths.PURCHASES)
        suspend fun getPurchases(): Response<PLYPurchaseResponse>

        @POST(PLYApiPaths.VERIFY_GOOGLE)
        suspend fun verifyPurchase(@Body body: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        @POST(PLYApiPaths.RESTORE_GOOGLE)
        suspend fun restorePurchase(@Body body: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        @POST(PLYApiPaths.VERIFY_HUAWEI)
        suspend fun verifyPurchaseHuawei(@Body body: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        @POST(PLYApiPaths.VERIFY_AMAZON)
        suspend fun verifyPurchaseAmazon(@Body body: PLYPurchaseReceiptBody): Response<PLYReceiptResponse>

        @POST(PLYApiPaths.SYNC_GOOGLE)
        suspend fun syncPurchase(
            @Body body: PLYPurchaseReceiptBody,
            @Query(QUERY_AUTO) auto: Boolean
        ): Response<PLYReceiptResponse>

        @POST(PLYApiPaths.SYNC_HUAWEI)
        suspend fun syncPurchaseHuawei(
            @Body body: PLYPurchaseReceiptBody,
            @Query(QUERY_AUTO) auto: Boolean
        ): Response<PLYReceiptResponse>

        @GET(PLYApiPaths.RECEIPT)
        suspend fun getReceipt(@Path("receiptId") receiptId: String): Response<PLYReceiptResponse>

        @POST(PLYApiPaths.USER_TRANSFER)
        suspend fun requestTransfer(): Response<Unit>

        @GET(PLYApiPaths.USER_TRANSFER_STATUS)
        suspend fun fetchTransferStatus(): Response<TransferStatusResponse>

        @POST(PLYApiPaths.REDEMPTIONS)
        suspend fun redeem(@Body body: RedemptionBody): Response<PLYReceiptResponse>

        @POST(PLYApiPaths.WEB_CHECKOUT)
        suspend fun verifyWebCheckout(
            @Path("provider") provider: String,
            @Body body: PLYWebCheckoutReceiptBody
        ): Response<PLYReceiptResponse>
    }

    /** Created on every call, so a client rebuilt by [PaywallService.reset] is used at once. */
    private val api: ApiService
        get() = service.retrofit.create(ApiService::class.java)

    /**
     * The configuration with the product catalogue. [force] asks for a fresh copy: "no-cache"
     * also lets the request past the limiter, which otherwise refuses a repeat inside its
     * threshold.
     */
    suspend fun getConfiguration(force: Boolean = false): Response<ConfigurationResponse> =
        api.getConfiguration(cacheControl = if (force) "no-cache" else null)

    /**
     * A presentation by id. The product and plan narrow the plans it offers; [queryOptions] go
     * as extra query parameters (a console preview sends its own). A null id makes Retrofit
     * refuse to build the request, which `networkCall` reports as a 404.
     */
    suspend fun getPresentation(
        presentationId: String?,
        productId: String? = null,
        planId: String? = null,
        async: Boolean = false,
        queryOptions: Map<String, String> = emptyMap(),
        displayModeOverride: String? = null
    ): Response<PresentationResponseWrapper> =
        api.getPresentation(presentationId, productId, planId, async, queryOptions, displayModeOverride)

    /** The first screen of the flow with this public id. */
    suspend fun getPresentationForFlow(
        flowId: String,
        displayModeOverride: String? = null
    ): Response<PresentationResponseWrapper> =
        api.getPresentationForFlow(flowId, displayModeOverride)

    /** The screen that follows [stepId] of a flow version when [flowActionId] runs unconditionally. */
    suspend fun getPresentationForFlowAction(
        flowId: String,
        stepId: String,
        flowActionId: String?,
        version: String,
        async: Boolean = false
    ): Response<PresentationResponseWrapper> =
        api.getPresentationForFlowAction(flowId, version, stepId, flowActionId, async)

    /** The user's purchases: active and expired subscriptions, and non-consumables. */
    suspend fun getPurchases(): Response<PLYPurchaseResponse> = api.getPurchases()

    /** Verifies a Google Play purchase receipt. */
    suspend fun verifyPurchase(body: PLYPurchaseReceiptBody): Response<PLYReceiptResponse> =
        api.verifyPurchase(body)

    /** Restores a Google Play purchase (the receipt of a purchase made earlier). */
    suspend fun restorePurchase(body: PLYPurchaseReceiptBody): Response<PLYReceiptResponse> =
        api.restorePurchase(body)

    /** Verifies a Huawei AppGallery purchase receipt. */
    suspend fun verifyPurchaseHuawei(body: PLYPurchaseReceiptBody): Response<PLYReceiptResponse> =
        api.verifyPurchaseHuawei(body)

    /** Verifies an Amazon Appstore purchase receipt. */
    suspend fun verifyPurchaseAmazon(body: PLYPurchaseReceiptBody): Response<PLYReceiptResponse> =
        api.verifyPurchaseAmazon(body)

    /** Synchronizes a purchase found in the store; [auto] is true when no user action asked for it. */
    suspend fun syncPurchase(body: PLYPurchaseReceiptBody, auto: Boolean): Response<PLYReceiptResponse> =
        api.syncPurchase(body, auto)

    /** Synchronizes a Huawei AppGallery purchase; [auto] as in [syncPurchase]. */
    suspend fun syncPurchaseHuawei(body: PLYPurchaseReceiptBody, auto: Boolean): Response<PLYReceiptResponse> =
        api.syncPurchaseHuawei(body, auto)

    /**
     * The validation status of a receipt, polled after a verification, a redemption or a web
     * checkout (whose receipt id is the client reference).
     */
    suspend fun getReceipt(receiptId: String): Response<PLYReceiptResponse> = api.getReceipt(receiptId)

    /** Asks the backend to move the anonymous user's purchases to the user now logged in. */
    suspend fun requestTransfer(): Response<Unit> = api.requestTransfer()

    /** Whether the transfer asked for by [requestTransfer] is done. */
    suspend fun fetchTransferStatus(): Response<TransferStatusResponse> = api.fetchTransferStatus()

    /** Redeems a web redemption token; the answer names the receipt to poll. */
    suspend fun redeem(token: String): Response<PLYReceiptResponse> = api.redeem(RedemptionBody(token))

    /** Declares a web-checkout receipt for [provider]; its id is the client reference to pay with. */
    suspend fun verifyWebCheckout(provider: String, body: PLYWebCheckoutReceiptBody): Response<PLYReceiptResponse> =
        api.verifyWebCheckout(provider, body)
}
