/*
 * Holds a settings payload decoded with kotlinx.serialization, where each property is read from
 * the snake_case JSON key named in its SerialName annotation. When a key is missing from the
 * payload, its property takes the constructor default, so a partial or empty JSON object still
 * yields a complete configuration. The nested lists reuse other serializable model types for
 * fonts, triggers, campaigns and prefetch assets. The telemetry entry is kept as a raw, unparsed
 * JsonElement.
 */
package io.fenteno.models

import io.fenteno.common.ExcludeGenerated
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The custom event batch defaults are expressions over the plain event batch parameters, so they
 * must stay declared after them. For example, a payload giving events_batch_max_size 25 but no
 * custom_events_batch_max_size decodes with both sizes at 25, while an empty payload leaves both
 * at 10. Renaming a property leaves decoding unchanged, but editing a SerialName string changes
 * which JSON key is read. The three plan update policies default to deferred for downgrades, no
 * proration for equal grades and time proration for upgrades. eventsTimeDriftTolerance stays null
 * unless the payload supplies it.
 */
@Serializable
@ExcludeGenerated
data class PLYConfiguration(
    @SerialName("receipt_status_polling_frequency")
    val receiptStatusPollingFrequency: Int = 1,
    @SerialName("receipt_validation_timeout")
    val receiptValidationTimeout: Long = 5,
    @SerialName("policy_downgrade")
    val policyDowngrade: PLYPlanUpdatePolicy = PLYPlanUpdatePolicy.DEFERRED,
    @SerialName("policy_eqgrade")
    val policyEqgrade: PLYPlanUpdatePolicy = PLYPlanUpdatePolicy.IMMEDIATE_WITHOUT_PRORATION,
    @SerialName("policy_upgrade")
    val policyUpgrade: PLYPlanUpdatePolicy = PLYPlanUpdatePolicy.IMMEDIATE_WITH_TIME_PRORATION,
    @SerialName("powered_by_fenteno_displayed")
    val displayPoweredByFenteno: Boolean = true,
    @SerialName("promo_codes_enabled")
    val promoCodesEnabled: Boolean = true,
    @SerialName("tracked_events")
    val trackedEvents: List<String> = emptyList(),
    @SerialName("tracked_custom_events")
    val trackedCustomEvents: List<String> = emptyList(),
    @SerialName("high_priority_events")
    val highPriorityEvents: List<String> = emptyList(),
    @SerialName("request_limitation_threshold")
    val requestLimitationThreshold: Double = 1.5,
    @SerialName("auto_import")
    val autoImport: Boolean = false,
    @SerialName("auto_import_retry_count_threshold")
    val autoImportRetryCount: Int = 3,
    @SerialName("auto_import_retry_time_threshold_in_seconds")
    val autoImportRetryTimeThreshold: Long = 86400, // 24 hours in seconds
    @SerialName("regionalised_languages")
    val regionalLanguages: List<String> = emptyList(),
    @SerialName("user_subscriptions_cache_ttl")
    val userSubscriptionsCacheTTL: Long = 172800,
    @SerialName("user_subscription_auto_fetch_activated")
    val userSubscriptionAutoFetchActivated: Boolean = true,
    @SerialName("events_batch_min_interval_in_seconds")
    val eventsBatchMinInterval: Long = 60, // Minimum sending interval before batching events
    @SerialName("events_batch_max_interval_in_seconds")
    val eventsBatchMaxInterval: Long = 300, // Maximum sending interval before batching events
    @SerialName("events_batch_max_size")
    val eventsBatchMaxSize: Int = 10, // Events to be sent if reaching 10 events before the interval delays
    @SerialName("custom_events_batch_min_interval_in_seconds")
    val customEventsBatchMinInterval: Long = eventsBatchMinInterval, // Minimum sending interval before batching custom events
    @SerialName("custom_events_batch_max_interval_in_seconds")
    val customEventsBatchMaxInterval: Long = eventsBatchMaxInterval, // Maximum sending interval before batching custom events
    @SerialName("custom_events_batch_max_size")
    val customEventsBatchMaxSize: Int = eventsBatchMaxSize, // Custom events to be sent if reaching this many events before the interval delays
    @SerialName("max_number_of_offering")
    val offeringMaxNumber: Int = 10,
    @SerialName("fonts")
    val fonts: List<PLYFont> = emptyList(),
    @SerialName("events_time_drift_tolerance_in_minutes")
    val eventsTimeDriftTolerance: Long? = null,
    @SerialName("triggers")
    val triggers: List<PLYTrigger> = emptyList(),
    @SerialName("campaigns")
    val campaigns: List<PLYCampaign> = emptyList(),
    @SerialName("user_attributes_tracked_events")
    val userAttributesTrackedEvents: List<String> = emptyList(),
    @SerialName("assets_to_prefetch")
    val assetsToPrefetch: List<PLYAsset> = emptyList(),
    @SerialName("web_checkout_receipt_status_polling_frequency")
    val webCheckoutReceiptStatusPollingFrequency: Int = 5,
    @SerialName("web_checkout_receipt_validation_timeout")
    val webCheckoutReceiptValidationTimeout: Long = 100,
    @SerialName("presentation_debug_feature_enabled")
    val presentationDebugFeatureEnabled: Boolean = false,
    @SerialName("allow_campaigns")
    val allowCampaigns: Boolean = true,
    @SerialName("telemetry")
    internal val telemetry: JsonElement? = null,
)
