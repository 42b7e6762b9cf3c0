package io.fenteno.models

import io.fenteno.ext.PLYChannel
import io.fenteno.ext.PLYOfferType
import io.fenteno.ext.StoreType
import io.fenteno.managers.PLYManager
import io.fenteno.storage.internal.StorageJson
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Converts a nullable String to [JsonElement]: null → [JsonNull], otherwise [JsonPrimitive].
 */
private fun String?.toJsonElement(): JsonElement =
    if (this == null) JsonNull else JsonPrimitive(this)

/**
 * Resolves the plan block as emitted in the subscription attribute entries.
 *
 * An empty plan `id` falls back to the subscription's `planId`; the vendor id is taken from
 * the subscription's `planVendorId`, falling back to the plan's `vendorId`.
 * Empty strings are normalized to null.
 */
fun PLYSubscriptionData.subscriptionPlan(): SubscriptionPlan {
    val id = plan.id.takeIf { it.isNotEmpty() } ?: data.planId
    val publicId = plan.publicId?.takeIf { it.isNotEmpty() }
    // The subscription's vendor id wins. If planVendorId is "" and plan.vendorId is "abc", the
    // result is "abc". If both are empty, it is null.
    val vendorId = data.planVendorId.takeIf { it.isNotEmpty() }
        ?: plan.vendorId?.takeIf { it.isNotEmpty() }
    return SubscriptionPlan(id = id, publicId = publicId, vendorId = vendorId)
}

/**
 * Serializes one subscription into the attribute entry shape.
 */
fun subscriptionAttributesEntry(entry: PLYSubscriptionData): JsonElement {
    val plan = entry.plan
    val data = entry.data
    // The promo offer is matched by store offer id. With no offerIdentifier or no matching offer,
    // promotional_offer is written as JSON null.
    val promoOffer = data.offerIdentifier?.let { offerId ->
        plan.promoOffers.firstOrNull { it.storeOfferId == offerId }
    }
    return buildJsonObject {
        put("plan", buildJsonObject {
            // Only publicId and vendorId reach the JSON. A null in either is written as JSON null
            // rather than omitted, so the keys are always present.
            val subscriptionPlan = entry.subscriptionPlan()
            put("id", subscriptionPlan.publicId.toJsonElement())
            put("vendor_id", subscriptionPlan.vendorId.toJsonElement())
        })
        put("promotional_offer", if (promoOffer == null) {
            JsonNull
        } else {
            buildJsonObject {
                put("id", promoOffer.publicId.toJsonElement())
                put("vendor_id", promoOffer.vendorId.toJsonElement())
            }
        })
        // A missing store type is reported as GOOGLE_PLAY_STORE.
        put("store_type", JsonPrimitive(data.storeType?.name ?: StoreType.GOOGLE_PLAY_STORE.name))
        // The channel goes through PLYChannel's serializer, so any serial names apply instead of
        // the enum name. A missing channel counts as IN_APP.
        put(
            "channel",
            StorageJson.json.encodeToJsonElement(
                PLYChannel.serializer(),
                data.channel ?: PLYChannel.IN_APP
            )
        )
        // Unlike offer_type, which falls back to NONE, a missing status stays JSON null.
        put("subscription_status", data.subscriptionStatus?.name.toJsonElement())
        put("offer_type", JsonPrimitive((data.offerType ?: PLYOfferType.NONE).name))
        put("purchased_at", data.purchasedAt.toJsonElement())
        put("original_purchased_at", data.originalPurchasedAt.toJsonElement())
        put("next_renewal_at", data.nextRenewalAt.toJsonElement())
        put("cancelled_at", data.cancelledAt.toJsonElement())
        put("cumulated_revenues_in_usd", JsonPrimitive(data.cumulatedRevenuesInUSD))
        put("subscription_duration_in_days", JsonPrimitive(data.subscriptionDurationInDays))
        put("subscription_duration_in_weeks", JsonPrimitive(data.subscriptionDurationInWeeks))
        put("subscription_duration_in_months", JsonPrimitive(data.subscriptionDurationInMonths))
    }
}

/**
 * One attribute object per active subscription, or `null` until the subscriptions list
 * has been retrieved from the network.
 */
fun emittedActiveSubscriptions(): JsonArray? {
    // Returning null instead of an empty array keeps "not fetched yet" apart from "no active
    // subscriptions".
    if (!PLYUserSubscriptionsStorage.allSubscriptionsRetrievedFromNetwork()) return null
    return JsonArray(PLYUserSubscriptionsStorage.getActiveSubscriptions().map(::subscriptionAttributesEntry))
}

/**
 * One attribute object per expired subscription, or `null` until the subscriptions list
 * has been retrieved from the network and the persisted privacy purposes have been loaded.
 */
fun emittedExpiredSubscriptions(): JsonArray? {
    if (!PLYUserSubscriptionsStorage.allSubscriptionsRetrievedFromNetwork()) return null
    // Expired entries also wait for the persisted privacy purposes.
    if (!PLYManager.privacyManager.hasLoadedPersistedPurposes) return null
    return JsonArray(PLYUserSubscriptionsStorage.getExpiredSubscriptions().map(::subscriptionAttributesEntry))
}
