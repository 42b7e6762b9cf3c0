package io.fenteno.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A plan a presentation offers: the catalogue plan [planVendorId] sold as the store product
 * [storeProductId], under the store offer [storeOfferId] when there is one; [default] marks the
 * plan selected when the screen opens.
 *
 * JSON (a presentation's `plans`):
 * `{"plan_vendor_id": "…", "store_product_id": "…", "store_offer_id": "…", "default": true}`.
 */
@Parcelize
@Serializable
data class PLYPresentationPlan(
    @SerialName("plan_vendor_id")
    val planVendorId: String? = null,
    @SerialName("store_product_id")
    val storeProductId: String? = null,
    @SerialName("store_offer_id")
    val storeOfferId: String? = null,
    @SerialName("default")
    val default: Boolean? = null,
) : Parcelable
