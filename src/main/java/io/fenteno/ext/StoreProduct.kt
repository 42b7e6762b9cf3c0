package io.fenteno.ext

/**
 * A product as a store sells it: the store's own identifiers and prices for one plan. The store
 * given to the SDK returns these for the plans of the catalogue; a plan that gets one can be
 * bought, and its prices come from it.
 */
interface StoreProduct {
    /** The product's id in the store (the plan's store product id). */
    fun productId(): String?

    /** The base plan id, for stores with several base plans per product (Google Play). */
    fun basePlanId(): String?

    /**
     * The regular price, in the currency's units (4.99, not 499), that the store offer
     * [storeOfferId] renews at; the base plan's price when [storeOfferId] is null or unknown.
     */
    fun amount(storeOfferId: String?): Double

    /** The ISO 4217 code of the currency of the prices. */
    fun currencyCode(): String

    /** The billing period of the regular price; null for a product bought once. */
    fun period(): PLYPeriod?

    /**
     * The phases a subscriber goes through under the store offer [storeOfferId] before the regular
     * price (a free trial, then an introductory price…), in order. Empty when there is no such
     * offer, or when [storeOfferId] is null.
     */
    fun offerPhases(storeOfferId: String?): List<PLYPricingPhase>
}

/** The unit of a [PLYPeriod]; [value] is how it is written in receipts and events. */
enum class PLYPeriodUnit(val value: String) {
    DAY("day"),
    WEEK("week"),
    MONTH("month"),
    YEAR("year"),
}

/** A length of time: [numberOfUnits] times [unit]. */
data class PLYPeriod(val unit: PLYPeriodUnit, val numberOfUnits: Int)

/**
 * One phase of a store offer: [amount] (0 for a free trial) billed every [period], [cycles] times.
 */
data class PLYPricingPhase(val amount: Double, val period: PLYPeriod, val cycles: Int)
