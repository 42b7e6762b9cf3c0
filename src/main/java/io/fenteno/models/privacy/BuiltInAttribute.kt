package io.fenteno.models.privacy

/**
 * Built-in attributes collected by the SDK.
 * They are grouped by the basis on which they may be collected:
 * the user's consent or legitimate interest.
 */
sealed class BuiltInAttribute {

    /**
     * Attributes that can be collected based on user consent.
     */
    sealed class Consent : BuiltInAttribute() {
        /** Timestamp when campaigns were first displayed to the user */
        object CAMPAIGNS_FIRST_DISPLAYED_AT : Consent()

        /** Timestamp when campaigns were last displayed to the user */
        object CAMPAIGNS_LAST_DISPLAYED_AT : Consent()

        /** Session number when campaigns were last displayed */
        object CAMPAIGNS_LAST_DISPLAY_SESSION_NUMBER : Consent()

        /** Number of consecutive days the app was opened */
        object CONSECUTIVE_DAYS_OPENED : Consent()

        /** Timestamp of the current app session */
        object CURRENT_APP_SESSION_AT : Consent()

        /** Custom events last tracked */
        object CUSTOM_EVENTS_LAST_TRACKED : Consent()

        /** Custom events tracked */
        object CUSTOM_EVENTS_TRACKED : Consent()

        /** Display counts by placement */
        object DISPLAY_COUNT_BY_PLACEMENT : Consent()

        /** Display counts by screen */
        object DISPLAY_COUNT_BY_SCREEN : Consent()

        /** Dismiss counts by placement */
        object DISMISS_COUNT_BY_PLACEMENT : Consent()

        /** Dismiss counts by screen */
        object DISMISS_COUNT_BY_SCREEN : Consent()

        /** Expired subscriptions */
        object EXPIRED_SUBSCRIPTIONS : Consent()

        /** Cumulated revenues from expired subscriptions in USD */
        object EXPIRED_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD : Consent()

        /** Duration in days of expired subscription */
        object EXPIRED_SUBSCRIPTION_DURATION_IN_DAYS : Consent()

        /** Duration in weeks of expired subscription */
        object EXPIRED_SUBSCRIPTION_DURATION_IN_WEEKS : Consent()

        /** Duration in months of expired subscription */
        object EXPIRED_SUBSCRIPTION_DURATION_IN_MONTHS : Consent()

        /** Timestamp when subscription expired */
        object EXPIRED_SUBSCRIPTION_EXPIRED_AT : Consent()

        /** Plan of expired subscription */
        object EXPIRED_SUBSCRIPTION_PLAN : Consent()

        /** Promotional offer of expired subscription */
        object EXPIRED_SUBSCRIPTION_PROMOTIONAL_OFFER : Consent()

        /** Offer type of expired subscription */
        object EXPIRED_SUBSCRIPTION_OFFER_TYPE : Consent()

        /** Status of expired subscription */
        object EXPIRED_SUBSCRIPTION_STATUS : Consent()

        /** Start timestamp of expired subscription */
        object EXPIRED_SUBSCRIPTION_STARTED_AT : Consent()

        /** Timestamp of last app session */
        object LAST_APP_SESSION_AT : Consent()

        /** Last presentation displayed */
        object LAST_PRESENTATION_DISPLAYED : Consent()

        /** Last presentation that led to a conversion */
        object LAST_PRESENTATION_CONVERTED : Consent()

        /** Last placement displayed */
        object LAST_PLACEMENT_DISPLAYED : Consent()

        /** Last placement that led to a conversion */
        object LAST_PLACEMENT_CONVERTED : Consent()

        /** Last presentation that was dismissed */
        object LAST_PRESENTATION_DISMISSED : Consent()

        /** Timestamp when last presentation was displayed */
        object LAST_PRESENTATION_DISPLAYED_AT : Consent()

        /** Timestamp when last presentation was dismissed */
        object LAST_PRESENTATION_DISMISSED_AT : Consent()

        /** Number of campaigns displayed */
        object NUMBER_OF_CAMPAIGNS_DISPLAYED : Consent()

        /** Number of presentations displayed */
        object NUMBER_OF_PRESENTATIONS_DISPLAYED : Consent()

        /** Number of presentations dismissed */
        object NUMBER_OF_PRESENTATION_DISMISSED : Consent()

        /** Timestamp when placement was last displayed */
        object PLACEMENT_LAST_DISPLAYED_AT : Consent()

        /** Timestamp when screen was last displayed */
        object SCREEN_LAST_DISPLAYED_AT : Consent()

        /** Total cumulated revenues in USD for the user */
        object USER_CUMULATED_REVENUES_IN_USD : Consent()

        /** Dynamic attributes */
        object DYNAMIC_ATTRIBUTES : Consent()

        /**
         * The list is written out by hand, not built from the sealed hierarchy, so the compiler
         * does not check it the way it checks an exhaustive when over Consent. An object declared
         * above but left out of this list is still a valid Consent, yet values() never returns it.
         * A new attribute therefore has to be added both as an object and here. Entries follow
         * declaration order, with all 37 Consent objects listed once each. Each call builds a new
         * read-only list. Because Consent and LegitimateInterest are separate sealed subclasses,
         * no object can appear in both this list and LegitimateInterest.values(). Together the two
         * lists give every built-in attribute exactly once, split by the basis on which it may be
         * collected.
         */
        companion object {
            /**
             * Returns all Consent attribute objects
             */
            fun values(): List<Consent> = listOf(
                CAMPAIGNS_FIRST_DISPLAYED_AT,
                CAMPAIGNS_LAST_DISPLAYED_AT,
                CAMPAIGNS_LAST_DISPLAY_SESSION_NUMBER,
                CONSECUTIVE_DAYS_OPENED,
                CURRENT_APP_SESSION_AT,
                CUSTOM_EVENTS_LAST_TRACKED,
                CUSTOM_EVENTS_TRACKED,
                DISPLAY_COUNT_BY_PLACEMENT,
                DISPLAY_COUNT_BY_SCREEN,
                DISMISS_COUNT_BY_PLACEMENT,
                DISMISS_COUNT_BY_SCREEN,
                EXPIRED_SUBSCRIPTIONS,
                EXPIRED_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD,
                EXPIRED_SUBSCRIPTION_DURATION_IN_DAYS,
                EXPIRED_SUBSCRIPTION_DURATION_IN_WEEKS,
                EXPIRED_SUBSCRIPTION_DURATION_IN_MONTHS,
                EXPIRED_SUBSCRIPTION_EXPIRED_AT,
                EXPIRED_SUBSCRIPTION_PLAN,
                EXPIRED_SUBSCRIPTION_PROMOTIONAL_OFFER,
                EXPIRED_SUBSCRIPTION_OFFER_TYPE,
                EXPIRED_SUBSCRIPTION_STATUS,
                EXPIRED_SUBSCRIPTION_STARTED_AT,
                LAST_APP_SESSION_AT,
                LAST_PRESENTATION_DISPLAYED,
                LAST_PRESENTATION_CONVERTED,
                LAST_PLACEMENT_DISPLAYED,
                LAST_PLACEMENT_CONVERTED,
                LAST_PRESENTATION_DISMISSED,
                LAST_PRESENTATION_DISPLAYED_AT,
                LAST_PRESENTATION_DISMISSED_AT,
                NUMBER_OF_CAMPAIGNS_DISPLAYED,
                NUMBER_OF_PRESENTATIONS_DISPLAYED,
                NUMBER_OF_PRESENTATION_DISMISSED,
                PLACEMENT_LAST_DISPLAYED_AT,
                SCREEN_LAST_DISPLAYED_AT,
                USER_CUMULATED_REVENUES_IN_USD,
                DYNAMIC_ATTRIBUTES
            )
        }
    }

    /**
     * Attributes collected based on legitimate interest (not requiring explicit consent).
     */
    sealed class LegitimateInterest : BuiltInAttribute() {
        /** A/B tests */
        object AB_TESTS : LegitimateInterest()

        /** Active subscriptions */
        object ACTIVE_SUBSCRIPTIONS : LegitimateInterest()

        /** Cumulated revenues in USD from active subscriptions */
        object ACTIVE_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD : LegitimateInterest()

        /** Next renewal date of active subscription */
        object ACTIVE_SUBSCRIPTION_NEXT_RENEWAL_AT : LegitimateInterest()

        /** Offer type of active subscription */
        object ACTIVE_SUBSCRIPTION_OFFER_TYPE : LegitimateInterest()

        /** Plan of active subscription */
        object ACTIVE_SUBSCRIPTION_PLAN : LegitimateInterest()

        /** Promotional offer of active subscription */
        object ACTIVE_SUBSCRIPTION_PROMOTIONAL_OFFER : LegitimateInterest()

        /** Start date of active subscription */
        object ACTIVE_SUBSCRIPTION_STARTED_AT : LegitimateInterest()

        /** Status of active subscription */
        object ACTIVE_SUBSCRIPTION_STATUS : LegitimateInterest()

        /** Date when app was installed */
        object APP_INSTALLED_AT : LegitimateInterest()

        /** Date of last auto-import attempt */
        object AUTO_IMPORT_LAST_TRY_DATE : LegitimateInterest()

        /** Number of auto-import retry attempts */
        object AUTO_IMPORT_RETRY_COUNT : LegitimateInterest()

        /** Whether auto-import succeeded */
        object AUTO_IMPORT_SUCCEEDED : LegitimateInterest()

        /** Currently active product IDs */
        object CURRENT_ACTIVE_PRODUCT_IDS : LegitimateInterest()

        /** Whether user has an active subscription */
        object HAS_ACTIVE_SUBSCRIPTION : LegitimateInterest()

        /** Whether user has non-consumable purchases */
        object HAS_NON_CONSUMABLE : LegitimateInterest()

        /** Whether user has expired subscriptions */
        object HAS_EXPIRED_SUBSCRIPTION : LegitimateInterest()

        /** High priority events */
        object HIGH_PRIORITY_EVENTS : LegitimateInterest()

        /** Last app version launched */
        object LAST_APP_VERSION_LAUNCHED : LegitimateInterest()

        /** ID of the latest A/B test */
        object LATEST_AB_TEST_ID : LegitimateInterest()

        /** Variant ID of the latest A/B test */
        object LATEST_AB_TEST_VARIANT_ID : LegitimateInterest()

        /** Total number of app sessions */
        object NUMBER_OF_APP_SESSIONS : LegitimateInterest()

        /** Regionalized languages */
        object REGIONALIZED_LANGUAGES : LegitimateInterest()

        /** SDK version */
        object SDK_VERSION : LegitimateInterest()

        /** Storefront country code */
        object STOREFRONT_COUNTRY_CODE : LegitimateInterest()

        /** Time drift */
        object TIME_DRIFT : LegitimateInterest()

        /** Tracked events */
        object TRACKED_EVENTS : LegitimateInterest()

        /**
         * This list is also maintained by hand and must be kept in step with the objects declared
         * above. A LegitimateInterest object missing from it is still a valid instance but is
         * never returned here. Entries follow declaration order, with all 27 LegitimateInterest
         * objects listed once each, and each call builds a new read-only list. No entry can also
         * be a Consent, so moving an attribute to the other basis means moving both its
         * declaration and its list entry.
         */
        companion object {
            /**
             * Returns all LegitimateInterest attribute objects
             */
            fun values(): List<LegitimateInterest> = listOf(
                AB_TESTS,
                ACTIVE_SUBSCRIPTIONS,
                ACTIVE_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD,
                ACTIVE_SUBSCRIPTION_NEXT_RENEWAL_AT,
                ACTIVE_SUBSCRIPTION_OFFER_TYPE,
                ACTIVE_SUBSCRIPTION_PLAN,
                ACTIVE_SUBSCRIPTION_PROMOTIONAL_OFFER,
                ACTIVE_SUBSCRIPTION_STARTED_AT,
                ACTIVE_SUBSCRIPTION_STATUS,
                APP_INSTALLED_AT,
                AUTO_IMPORT_LAST_TRY_DATE,
                AUTO_IMPORT_RETRY_COUNT,
                AUTO_IMPORT_SUCCEEDED,
                CURRENT_ACTIVE_PRODUCT_IDS,
                HAS_ACTIVE_SUBSCRIPTION,
                HAS_NON_CONSUMABLE,
                HAS_EXPIRED_SUBSCRIPTION,
                HIGH_PRIORITY_EVENTS,
                LAST_APP_VERSION_LAUNCHED,
                LATEST_AB_TEST_ID,
                LATEST_AB_TEST_VARIANT_ID,
                NUMBER_OF_APP_SESSIONS,
                REGIONALIZED_LANGUAGES,
                SDK_VERSION,
                STOREFRONT_COUNTRY_CODE,
                TIME_DRIFT,
                TRACKED_EVENTS
            )
        }
    }
}
