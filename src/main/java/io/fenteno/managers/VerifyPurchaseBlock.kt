/*
 * Sends a purchase receipt, wrapped with an attribute snapshot, to the verification endpoint for
 * the current store type and returns the raw HTTP response. Huawei and Amazon each have their own
 * endpoint. Google Play uses the restore endpoint when restore is true and the plain verify
 * endpoint otherwise. A missing store, a missing type or any other store type makes no network
 * call. These cases return a synthetic error response with status 599 instead, so callers handle
 * every outcome through the Response.
 */
package io.fenteno.managers

import io.fenteno.billing.ReceiptAttributes
import io.fenteno.ext.StoreType
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.models.PLYPurchaseReceiptBody
import io.fenteno.models.PLYReceiptResponse
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response

internal suspend fun verifyPurchaseBlock(
        receipt: PLYPurchaseReceipt,
        restore: Boolean
    ): Response<PLYReceiptResponse> {
        // Receipt attributes are read from a snapshot taken at call time
        return PLYStoreManager.store?.let { billingStore ->
            billingStore.type?.let {
                // The snapshot is taken only after a store type is known, so no body is built on
                // the "no store" path.
                val attributes = ReceiptAttributes.snapshot()
                val receiptBody = PLYPurchaseReceiptBody(
                    receipt = receipt,
                    builtInAttributes = attributes.builtIn,
                    customAttributes = attributes.custom
                )
                when(it){
                    StoreType.HUAWEI_APP_GALLERY -> {
                        PLYManager.apiService.verifyPurchaseHuawei(receiptBody)
                    }
                    StoreType.AMAZON_APP_STORE -> {
                        PLYManager.apiService.verifyPurchaseAmazon(receiptBody)
                    }
                    StoreType.GOOGLE_PLAY_STORE -> {
                        if(restore) {
                            PLYManager.apiService.restorePurchase(receiptBody)
                        } else {
                            PLYManager.apiService.verifyPurchase(receiptBody)
                        }
                    }
                    else -> {
                        // The message names the unmatched type.
                        Response.error(599, "Unknown store $it".toResponseBody())
                    }
                }
            }
        } ?: Response.error(599, "no store".toResponseBody())
    }
