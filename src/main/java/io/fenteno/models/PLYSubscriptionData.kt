package io.fenteno.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One of the user's subscriptions (or non-consumables): what the backend reports ([data]), with
 * the catalogue [plan] and [product] it belongs to, or stand-ins for them when the catalogue
 * doesn't know the plan.
 */
@Parcelize
@Serializable
data class PLYSubscriptionData(
    @SerialName("subscription")
    val data: PLYSubscription,
    @SerialName("plan")
    val plan: PLYPlan,
    @SerialName("product")
    val product: PLYProduct,
) : Parcelable
