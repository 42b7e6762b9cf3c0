/*
 * Models data-processing purposes as a closed set of five singleton objects, each pairing a name
 * string with the set of BuiltInAttribute values listed under that purpose. The name string is
 * repeated in each object's @SerialName, is what toString returns, and is what fromName matches to
 * map a string back to an object. Serialization goes through the custom
 * DataProcessingPurposeSerializer instead of the generated one. Because the class is sealed, a
 * when over it can be exhaustive, so adding a purpose means updating such branches as well as
 * fromName and the matching @SerialName.
 */
package io.fenteno.models.privacy

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable(DataProcessingPurposeSerializer::class)
sealed class DataProcessingPurpose {
    /**
     * Its restrictedAttributes is typed Set<BuiltInAttribute.Consent>, a narrower override that
     * compiles because Kotlin's Set is covariant in its element type.
     */
    @SerialName("analytics")
    object Analytics: DataProcessingPurpose() {
        override val name = "analytics"

        /**
         * Personalization repeats this set except for the two CUSTOM_EVENTS entries; an attribute
         * added here is not added there automatically.
         */
        override val restrictedAttributes: Set<BuiltInAttribute.Consent> = setOf(
            BuiltInAttribute.Consent.CONSECUTIVE_DAYS_OPENED,
            BuiltInAttribute.Consent.CURRENT_APP_SESSION_AT,
            BuiltInAttribute.Consent.CUSTOM_EVENTS_LAST_TRACKED,
            BuiltInAttribute.Consent.CUSTOM_EVENTS_TRACKED,
            BuiltInAttribute.Consent.DISMISS_COUNT_BY_PLACEMENT,
            BuiltInAttribute.Consent.DISMISS_COUNT_BY_SCREEN,
            BuiltInAttribute.Consent.DISPLAY_COUNT_BY_PLACEMENT,
            BuiltInAttribute.Consent.DISPLAY_COUNT_BY_SCREEN,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTIONS,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_DAYS,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_WEEKS,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_MONTHS,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_EXPIRED_AT,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_OFFER_TYPE,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_PLAN,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_PROMOTIONAL_OFFER,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_STARTED_AT,
            BuiltInAttribute.Consent.LAST_APP_SESSION_AT,
            BuiltInAttribute.Consent.LAST_PLACEMENT_CONVERTED,
            BuiltInAttribute.Consent.LAST_PLACEMENT_DISPLAYED,
            BuiltInAttribute.Consent.LAST_PRESENTATION_CONVERTED,
            BuiltInAttribute.Consent.LAST_PRESENTATION_DISMISSED,
            BuiltInAttribute.Consent.LAST_PRESENTATION_DISMISSED_AT,
            BuiltInAttribute.Consent.LAST_PRESENTATION_DISPLAYED,
            BuiltInAttribute.Consent.LAST_PRESENTATION_DISPLAYED_AT,
            BuiltInAttribute.Consent.NUMBER_OF_PRESENTATION_DISMISSED,
            BuiltInAttribute.Consent.NUMBER_OF_PRESENTATIONS_DISPLAYED,
            BuiltInAttribute.Consent.PLACEMENT_LAST_DISPLAYED_AT,
            BuiltInAttribute.Consent.SCREEN_LAST_DISPLAYED_AT,
            BuiltInAttribute.Consent.USER_CUMULATED_REVENUES_IN_USD,
            BuiltInAttribute.Consent.DYNAMIC_ATTRIBUTES,
        )
    }
    @SerialName("identified-analytics")
    object IdentifiedAnalytics: DataProcessingPurpose() {
        override val name = "identified-analytics"
        /**
         * An empty set: no built-in attribute is listed for this purpose, and the same holds for
         * ThirdPartyIntegrations.
         */
        override val restrictedAttributes: Set<BuiltInAttribute> = emptySet()
    }
    @SerialName("campaigns")
    object Campaigns: DataProcessingPurpose() {
        override val name = "campaigns"
        /**
         * Holds only the CAMPAIGNS_* entries and NUMBER_OF_CAMPAIGNS_DISPLAYED, none of which
         * appear in the Analytics or Personalization sets.
         */
        override val restrictedAttributes: Set<BuiltInAttribute> = setOf(
            BuiltInAttribute.Consent.CAMPAIGNS_FIRST_DISPLAYED_AT,
            BuiltInAttribute.Consent.CAMPAIGNS_LAST_DISPLAYED_AT,
            BuiltInAttribute.Consent.CAMPAIGNS_LAST_DISPLAY_SESSION_NUMBER,
            BuiltInAttribute.Consent.NUMBER_OF_CAMPAIGNS_DISPLAYED,
        )
    }
    @SerialName("personalization")
    object Personalization: DataProcessingPurpose() {
        override val name = "personalization"

        override val restrictedAttributes: Set<BuiltInAttribute.Consent> = setOf(
            BuiltInAttribute.Consent.CONSECUTIVE_DAYS_OPENED,
            BuiltInAttribute.Consent.CURRENT_APP_SESSION_AT,
            BuiltInAttribute.Consent.DISMISS_COUNT_BY_PLACEMENT,
            BuiltInAttribute.Consent.DISMISS_COUNT_BY_SCREEN,
            BuiltInAttribute.Consent.DISPLAY_COUNT_BY_PLACEMENT,
            BuiltInAttribute.Consent.DISPLAY_COUNT_BY_SCREEN,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTIONS,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_DAYS,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_WEEKS,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_MONTHS,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_EXPIRED_AT,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_OFFER_TYPE,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_PLAN,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_PROMOTIONAL_OFFER,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_STARTED_AT,
            BuiltInAttribute.Consent.LAST_APP_SESSION_AT,
            BuiltInAttribute.Consent.LAST_PLACEMENT_CONVERTED,
            BuiltInAttribute.Consent.LAST_PLACEMENT_DISPLAYED,
            BuiltInAttribute.Consent.LAST_PRESENTATION_CONVERTED,
            BuiltInAttribute.Consent.LAST_PRESENTATION_DISMISSED,
            BuiltInAttribute.Consent.LAST_PRESENTATION_DISMISSED_AT,
            BuiltInAttribute.Consent.LAST_PRESENTATION_DISPLAYED,
            BuiltInAttribute.Consent.LAST_PRESENTATION_DISPLAYED_AT,
            BuiltInAttribute.Consent.NUMBER_OF_PRESENTATION_DISMISSED,
            BuiltInAttribute.Consent.NUMBER_OF_PRESENTATIONS_DISPLAYED,
            BuiltInAttribute.Consent.PLACEMENT_LAST_DISPLAYED_AT,
            BuiltInAttribute.Consent.SCREEN_LAST_DISPLAYED_AT,
            BuiltInAttribute.Consent.USER_CUMULATED_REVENUES_IN_USD,
            BuiltInAttribute.Consent.DYNAMIC_ATTRIBUTES,
        )
    }
    /**
     * The object name is plural but its name and serial name are singular, so lookups must use
     * "third-party-integration".
     */
    @SerialName("third-party-integration")
    object ThirdPartyIntegrations: DataProcessingPurpose() {
        override val name = "third-party-integration"
        override val restrictedAttributes: Set<BuiltInAttribute> = emptySet()
    }

    abstract val name: String
    /**
     * Built-in attributes listed under this purpose; one attribute may appear under several
     * purposes, such as CONSECUTIVE_DAYS_OPENED under both Analytics and Personalization.
     */
    abstract val restrictedAttributes: Set<BuiltInAttribute>
    /**
     * Returns the name string, so string templates and logs show "campaigns" rather than the
     * default object representation.
     */
    override fun toString() = name

    companion object {
        /**
         * Exact, case-sensitive match against each object's name; any unknown or misspelled input
         * falls back to Analytics instead of throwing. For example fromName("personalization")
         * gives Personalization, while fromName("Campaigns") and
         * fromName("third-party-integrations") both give Analytics.
         */
        fun fromName(name: String): DataProcessingPurpose = when(name) {
            Analytics.name -> Analytics
            IdentifiedAnalytics.name -> IdentifiedAnalytics
            Campaigns.name -> Campaigns
            Personalization.name -> Personalization
            ThirdPartyIntegrations.name -> ThirdPartyIntegrations
            else -> Analytics // default
        }
    }
}
