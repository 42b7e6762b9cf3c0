/*
 * Holds one subscription record that is decoded from snake_case keys and can be passed between
 * Android components as a Parcelable. Dates stay as the raw strings received, and the renewal date
 * is parsed again on every read, then formatted for display with the device's date style. The
 * matching product and plan are found by comparing planId with the plan ids in the products
 * manager's product list, which requires a suspend call. toMap flattens the fields into a
 * string-keyed map, and nests the plan's own map only when the plan field was set.
 */
package io.fenteno.models

import android.content.Context
import android.os.Parcelable
import android.text.format.DateFormat
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYChannel
import io.fenteno.ext.PLYEnvironment
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYOfferType
import io.fenteno.ext.PLYSubscriptionStatus
import io.fenteno.ext.StoreType
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYProductsManager
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import java.util.Date
import java.util.HashMap

@Parcelize
@Serializable
data class PLYSubscription(
    @SerialName("id")
    val id: String? = null,

    @SerialName("store_type")
    val storeType: StoreType? = null,

    @SerialName("purchase_token")
    val purchaseToken: String? = null,

    @SerialName("plan_id")
    val planId: String? = null,

    @SerialName("plan_public_id")
    val planPublicId: String = "",

    @SerialName("plan_vendor_id")
    val planVendorId: String = "",

    @SerialName("cancelled_at")
    val cancelledAt: String? = null,

    @SerialName("next_renewal_at")
    val nextRenewalAt: String? = null,

    @SerialName("original_purchased_at")
    val originalPurchasedAt: String? = null,

    @SerialName("purchased_at")
    val purchasedAt: String? = null,

    @SerialName("offer_type")
    val offerType: PLYOfferType? = PLYOfferType.NONE,

    @SerialName("environment")
    val environment: PLYEnvironment? = null,

    @SerialName("store_country")
    val storeCountry: String? = null,

    @SerialName("is_family_shared")
    val isFamilyShared: Boolean? = null,

    @SerialName("content_id")
    val contentId: String? = null,

    @SerialName("offer_identifier")
    val offerIdentifier: String? = null,

    @SerialName("subscription_status")
    val subscriptionStatus: PLYSubscriptionStatus? = null,

    @SerialName("cumulated_revenues_in_usd")
    val cumulatedRevenuesInUSD: Double = 0.0,

    @SerialName("subscription_duration_in_days")
    val subscriptionDurationInDays: Int = 0,

    @SerialName("subscription_duration_in_weeks")
    val subscriptionDurationInWeeks: Int = 0,

    @SerialName("subscription_duration_in_months")
    val subscriptionDurationInMonths: Int = 0,

    @SerialName("public_id")
    val publicId: String? = null,

    @SerialName("channel")
    val channel: PLYChannel? = PLYChannel.IN_APP,

    @Transient
    val plan: PLYPlan? = null,
) : Parcelable {

    // Nothing is cached here, and any Throwable from building the format or parsing is logged at
    // DEBUG and turned into null.
    val renewalDate: Date?
        get() = try {
            DateUtils.fentenoDateFormat().parse(nextRenewalAt)
        } catch (e: Throwable) {
            PLYLogger.internalLog("Unable to get renewal date", e, LogLevel.DEBUG)
            null
        }

    // When renewalDate is null this returns an empty string, so callers cannot tell a missing date
    // from an unparseable one.
    fun getFormattedRenewalDate(context: Context): String {
        return renewalDate?.let {
            DateFormat.getMediumDateFormat(context)
                .format(it)
        } ?: ""
    }

    // The products are requested with the argument false, and the first product in list order
    // whose plans contain an id equal to planId is returned; the result is null when no product
    // matches.
    suspend fun getProduct(): PLYProduct? {
        val allProducts = PLYProductsManager.allProducts(false)
        allProducts.forEach { product ->
            if (product.plans.any { plan -> plan.id == planId }) {
                return product
            }
        }
        return null
    }

    // This looks the plan up again through getProduct instead of reading the transient plan field,
    // so each call queries the products manager anew.
    suspend fun getPlan(): PLYPlan? {
        return getProduct()?.plans?.firstOrNull { plan -> plan.id == planId }
    }

    // Keys mix camelCase and snake_case and some differ from the serial names, for example
    // store_type becomes subscriptionSource. Enums are written by name, and null values stay in
    // the map as null entries.
    fun toMap(): Map<String, Any?> {
        val map = HashMap<String, Any?>()
        map["id"] = id
        map["purchaseToken"] = purchaseToken
        map["subscriptionSource"] = this.storeType?.name
        map["nextRenewalDate"] = this.nextRenewalAt
        map["cancelledDate"] = this.cancelledAt
        map["original_purchased_at"] = this.originalPurchasedAt
        map["purchased_at"] = this.purchasedAt
        map["offer_type"] = this.offerType?.name
        map["environment"] = this.environment?.name
        map["store_country"] = this.storeCountry
        map["is_family_shared"] = this.isFamilyShared
        map["content_id"] = this.contentId
        map["offer_identifier"] = this.offerIdentifier
        map["subscription_status"] = this.subscriptionStatus?.name
        map["cumulated_revenues_in_usd"] = this.cumulatedRevenuesInUSD
        map["subscription_duration_in_days"] = this.subscriptionDurationInDays
        map["subscription_duration_in_weeks"] = this.subscriptionDurationInWeeks
        map["subscription_duration_in_months"] = this.subscriptionDurationInMonths
        // Decoded instances have no plan, so their map carries no "plan" key.
        plan?.let {
            map["plan"] = it.toMap()
        }
        return map
    }

}
