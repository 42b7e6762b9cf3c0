/*
 * Wraps the receipt and a snapshot of built-in and custom attributes in one body, then posts it to
 * a sync endpoint and returns the raw response. The Huawei endpoint is used only when the current
 * store is the Huawei App Gallery. The auto flag is passed through unchanged.
 */
package io.fenteno.managers

import io.fenteno.billing.ReceiptAttributes
import io.fenteno.ext.StoreType
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.models.PLYPurchaseReceiptBody
import io.fenteno.models.PLYReceiptResponse
import retrofit2.Response

internal suspend fun syncPurchaseResponse(
        receipt: PLYPurchaseReceipt,
        auto: Boolean
    ): Response<PLYReceiptResponse> {
        // Receipt attributes are read from a snapshot taken at call time
        val attributes = ReceiptAttributes.snapshot()
        val receiptBody = PLYPurchaseReceiptBody(
            receipt = receipt,
            builtInAttributes = attributes.builtIn,
            customAttributes = attributes.custom
        )

        // A null store or a null type falls through to the default endpoint. verifyPurchaseBlock
        // instead returns a 599 error in that case.
        return if (PLYStoreManager.store?.type == StoreType.HUAWEI_APP_GALLERY) {
            PLYManager.apiService.syncPurchaseHuawei(receiptBody, auto)
        } else {
            PLYManager.apiService.syncPurchase(receiptBody, auto)
        }
    }
