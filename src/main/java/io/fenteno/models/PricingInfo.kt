package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The prices a purchase was made at, sent with its receipt: the regular [amount] in [currency]
 * every [subscriptionDuration] [subscriptionUnit]s, the free trial, and the introductory price
 * ([introAmount] every [introDuration] [introUnit]s, [introNumberOfUnits] times) when the offer has
 * one.
 */
@Serializable
data class PricingInfo(
    @SerialName("amount")
    val amount: Double? = null,
    @SerialName("currency")
    val currency: String? = null,
    @SerialName("free_trial_unit")
    val freeTrialUnit: String? = null,
    @SerialName("free_trial_duration")
    val freeTrialDuration: Int? = null,
    @SerialName("subscription_unit")
    val subscriptionUnit: String? = null,
    @SerialName("subscription_duration")
    val subscriptionDuration: Int? = null,
    @SerialName("quantity")
    val quantity: Int? = null,
    @SerialName("intro_amount")
    val introAmount: Double? = null,
    @SerialName("intro_unit")
    val introUnit: String? = null,
    @SerialName("intro_duration")
    val introDuration: Int? = null,
    @SerialName("intro_number_of_units")
    val introNumberOfUnits: Int? = null,
)
