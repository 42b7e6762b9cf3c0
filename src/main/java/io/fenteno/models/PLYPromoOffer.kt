package io.fenteno.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A promotional offer of a plan, as configured in the Fenteno console: [vendorId] names it there,
 * [storeOfferId] is the offer's id in the store.
 *
 * JSON: `{"vendor_id": "…", "store_offer_id": "…", "public_id": "…"}`.
 */
@Parcelize
@Serializable
data class PLYPromoOffer(
    @SerialName("vendor_id")
    val vendorId: String? = null,
    @SerialName("store_offer_id")
    val storeOfferId: String? = null,
    @SerialName("public_id")
    val publicId: String? = null,
) : Parcelable
