/*
 * Holds one non-consumable purchase record that is decoded from JSON with snake_case keys, passed
 * between Android components as a Parcelable, and flattened into a plain map by toMap.
 */
package io.fenteno.models

import android.os.Parcelable
import io.fenteno.ext.PLYEnvironment
import io.fenteno.ext.StoreType
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class PLYNonConsumable (
    @SerialName("id")
    val id : String? = null,
    @SerialName("store_type")
    val storeType : StoreType? = null,
    @SerialName("purchase_token")
    val purchaseToken : String? = null,
    @SerialName("plan_id")
    val planId: String? = null,
    @SerialName("plan_public_id")
    val planPublicId: String = "",
    @SerialName("plan_vendor_id")
    val planVendorId: String = "",
    @SerialName("content_id")
    val contentId: String? = null,
    @SerialName("environment")
    val environment: PLYEnvironment? = null,
    val plan: PLYPlan? = null,
) : Parcelable {
    /**
     * Enum fields go into the map as their name strings, and planId, planPublicId and planVendorId
     * are not copied.
     */
    fun toMap(): Map<String, Any?> {
        return hashMapOf<String, Any?>().also {
            it["id"] = id
            it["purchaseToken"] = purchaseToken
            it["subscriptionSource"] = storeType?.name
            it["content_id"] = contentId
            it["environment"] = environment?.name
            // The plan key is added only when plan is non-null; every other key is always present,
            // even with a null value.
            plan?.let { plan ->
                it["plan"] = plan.toMap()
            }
        }
    }
}
