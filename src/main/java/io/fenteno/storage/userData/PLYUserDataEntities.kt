package io.fenteno.storage.userData

import io.fenteno.ext.PLYDataProcessingLegalBasis
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A custom user attribute: its [value] as JSON and the legal basis it is kept under.
 */
@Serializable
internal data class PLYUserAttribute(
    @SerialName("key") val key: String,
    @SerialName("value") val value: JsonElement,
    @SerialName("processing_legal_basis") val processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL,
)

/**
 * A plan (and optional offer) the app chose to show in place of the offering [reference].
 */
@Serializable
data class PLYDynamicOffering(
    @SerialName("reference") val reference: String,
    @SerialName("plan_vendor_id") val planVendorId: String,
    @SerialName("offer_vendor_id") val offerVendorId: String? = null,
)

/**
 * How often a screen (presentation) was displayed and dismissed, and when.
 */
@Serializable
internal data class PLYScreenEntity(
    @SerialName("id") val id: String,
    @SerialName("display_count") val displayCount: Int = 0,
    @SerialName("dismiss_count") val dismissCount: Int = 0,
    @SerialName("last_display_date") val lastDisplayDate: String? = null,
    @SerialName("last_dismiss_date") val lastDismissDate: String? = null,
    @SerialName("converted_date") val convertedDate: String? = null,
)

/**
 * How often a placement was displayed and dismissed, and when.
 */
@Serializable
internal data class PLYPlacementEntity(
    @SerialName("id") val id: String,
    @SerialName("display_count") val displayCount: Int = 0,
    @SerialName("dismiss_count") val dismissCount: Int = 0,
    @SerialName("last_display_date") val lastDisplayDate: String? = null,
    @SerialName("converted_date") val convertedDate: String? = null,
)

/**
 * The variant of an A/B test the user was shown.
 */
@Serializable
internal data class PLYABTestEntity(
    @SerialName("id") val id: String,
    @SerialName("variant_id") val variantId: String? = null,
    @SerialName("last_display_date") val lastDisplayDate: String? = null,
)

/**
 * How often a campaign was displayed, first and last, and in which app session last.
 */
@Serializable
internal data class PLYCampaignEntity(
    @SerialName("id") val id: String,
    @SerialName("display_count") val displayCount: Int = 0,
    @SerialName("first_display_date") val firstDisplayDate: String? = null,
    @SerialName("last_display_date") val lastDisplayDate: String? = null,
    @SerialName("last_session_number") val lastSessionNumber: Int = 0,
)
