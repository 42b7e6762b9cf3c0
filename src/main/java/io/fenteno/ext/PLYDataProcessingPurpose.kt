package io.fenteno.ext

import io.fenteno.models.privacy.DataProcessingPurpose

/**
 * The data processing purposes an app can revoke with [Fenteno.revokeDataProcessingConsent].
 * Each public purpose stands for one or more internal [DataProcessingPurpose]s, which gate what
 * the SDK collects and sends.
 */
enum class PLYDataProcessingPurpose(
    internal val dataProcessingPurposes: Collection<DataProcessingPurpose>,
) {
    /** Events and the built-in attributes computed from them. */
    ANALYTICS(listOf(DataProcessingPurpose.Analytics)),

    /** Sending the app's own user id (vendor id) along with the anonymous id. */
    IDENTIFIED_ANALYTICS(listOf(DataProcessingPurpose.IdentifiedAnalytics)),

    /** Campaigns and what the SDK records about their display. */
    CAMPAIGNS(listOf(DataProcessingPurpose.Campaigns)),

    /** Custom user attributes and the attributes that personalise screens. */
    PERSONALIZATION(listOf(DataProcessingPurpose.Personalization)),

    /** Forwarding the integration ids set with [Fenteno.setAttribute]. */
    THIRD_PARTY_INTEGRATIONS(listOf(DataProcessingPurpose.ThirdPartyIntegrations)),
}

/**
 * The public purpose that stands for this internal purpose.
 */
internal fun DataProcessingPurpose.toPLYDataProcessingPurpose(): PLYDataProcessingPurpose =
    when (this) {
        DataProcessingPurpose.Analytics -> PLYDataProcessingPurpose.ANALYTICS
        DataProcessingPurpose.IdentifiedAnalytics -> PLYDataProcessingPurpose.IDENTIFIED_ANALYTICS
        DataProcessingPurpose.Campaigns -> PLYDataProcessingPurpose.CAMPAIGNS
        DataProcessingPurpose.Personalization -> PLYDataProcessingPurpose.PERSONALIZATION
        DataProcessingPurpose.ThirdPartyIntegrations -> PLYDataProcessingPurpose.THIRD_PARTY_INTEGRATIONS
    }
