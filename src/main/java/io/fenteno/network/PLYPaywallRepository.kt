/*
 * Requests a paywall presentation from the backend for four kinds of trigger: a placement, an
 * event, a custom event, and an action on a flow step. Each public method builds an ApiService
 * proxy from paywallService.retrofit and reads the API key from PortHolder.networkConfiguration,
 * passing it through sha1() for the path. It then folds its attribute maps into a
 * PaywallCustomAttributes body with getAttributesBody. The raw Response is returned unchecked, so
 * callers handle the status code and read the PresentationResponseWrapper. No state is kept
 * between calls beyond the injected service.
 */
package io.fenteno.network

import io.fenteno.common.mapJsonValue
import io.fenteno.common.sha1
import io.fenteno.internal.contracts.PortHolder
import io.fenteno.models.toCustomEventProperties
import io.fenteno.network.dto.PresentationResponseWrapper
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Only paywallService is held, and only its retrofit instance is used, so base URL, client and
 * converters all come from there.
 */
internal class PLYPaywallRepository(
    private val paywallService: PaywallService
) {
    internal interface ApiService {

        /**
         * The boolean is sent as its text form, so the header always goes out as "true" or
         * "false". The default false applies only when a caller leaves the argument out.
         */
        @POST("app/{sha1}/presentations/for_placement/{placementId}")
        suspend fun getPresentationForPlacement(
            @Path("sha1") sha1: String,
            @Path("placementId") placementId: String,
            @Body body: PaywallCustomAttributes,
            @Header("X-IS-NO-FALLBACK-SUPPORTED") isTypedPaywallSupported: Boolean = false,
            @Header(PLYApiPaths.HEADER_DISPLAY_MODE_OVERRIDE) displayModeOverride: String? = null,
            @Query(PLYApiPaths.QUERY_ASYNC) async: Boolean = false
        ): Response<PresentationResponseWrapper>

        @POST("app/{sha1}/presentations/for_trigger/{eventName}")
        suspend fun getPresentationForEvent(
            @Path("sha1") sha1: String,
            @Path("eventName") eventName: String,
            @Body body: PaywallCustomAttributes,
            @Header("X-IS-NO-FALLBACK-SUPPORTED") isTypedPaywallSupported: Boolean = false,
            @Header(PLYApiPaths.HEADER_DISPLAY_MODE_OVERRIDE) displayModeOverride: String? = null,
            @Query(PLYApiPaths.QUERY_ASYNC) async: Boolean = false
        ): Response<PresentationResponseWrapper>

        @POST("app/{sha1}/presentations/for_trigger_custom/{eventName}")
        suspend fun getPresentationForCustomEvent(
            @Path("sha1") sha1: String,
            @Path("eventName") eventName: String,
            @Body body: PaywallCustomAttributes,
            @Header("X-IS-NO-FALLBACK-SUPPORTED") isTypedPaywallSupported: Boolean = false,
            @Header(PLYApiPaths.HEADER_DISPLAY_MODE_OVERRIDE) displayModeOverride: String? = null,
            @Query(PLYApiPaths.QUERY_ASYNC) async: Boolean = false
        ): Response<PresentationResponseWrapper>

        /**
         * Every path segment except sha1 is declared with encoded = false, so Retrofit escapes it.
         * A step id "a b" therefore travels as "a%20b", and a "/" inside an id stays within one
         * segment rather than adding a path level.
         */
        @POST("app/{sha1}/flows/by_public_id/{flowId}/versions/{version}/from_step/{fromStepId}/action/{actionId}")
        suspend fun getPresentationForFlowAction(
            @Path("sha1") sha1: String,
            @Path("flowId", encoded = false) flowId: String, // public ID
            @Path("fromStepId", encoded = false) fromStepId: String,
            @Path("actionId", encoded = false) actionId: String?,
            @Path("version", encoded = false) version: String,
            @Body body: PaywallCustomAttributes,
            @Header("X-IS-NO-FALLBACK-SUPPORTED") isTypedPaywallSupported: Boolean = false,
            @Header(PLYApiPaths.HEADER_DISPLAY_MODE_OVERRIDE) displayModeOverride: String? = null,
            @Query(PLYApiPaths.QUERY_ASYNC) async: Boolean = false
        ): Response<PresentationResponseWrapper>
    }

    /**
     * Unlike the event and flow variants, isTypedPaywallSupported has no default here, so every
     * caller must pick a value. No campaigns or event properties are sent.
     */
    suspend fun getPresentationForPlacement(
        placementId: String,
        userAttributes: Map<String, Any?>,
        builtInAttributes: Map<String, Any?>,
        isTypedPaywallSupported: Boolean,
        displayModeOverride: String? = null,
        async: Boolean = false
    ): Response<PresentationResponseWrapper> {
        // A fresh proxy is created on each call from the current retrofit instance; no proxy is
        // cached between requests.
        val api = paywallService.retrofit.create(ApiService::class.java)
        // The key is read at call time, so a change to the network configuration affects the next
        // request. When apiKey is null, an empty string fills the sha1 path segment.
        val sha1 = PortHolder.networkConfiguration.apiKey?.sha1() ?: ""

        return api.getPresentationForPlacement(
            sha1 = sha1,
            placementId = placementId,
            body = getAttributesBody(userAttributes, builtInAttributes),
            isTypedPaywallSupported = isTypedPaywallSupported,
            displayModeOverride = displayModeOverride,
            async = async
        )
    }

    /**
     * Custom attributes
     */
    @Serializable
    class PaywallCustomAttributes(
        @SerialName("custom_attributes") val customAttributes: Map<String, JsonElement?>,
        @SerialName("builtin_attributes") val builtInAttributes: Map<String, JsonElement?>,
        @SerialName("campaigns") val campaigns: List<String> = emptyList(),
        @SerialName("custom_event_properties") val customEventProperties: Map<String, JsonElement>? = null
    )

    /**
     * campaigns goes into the body's "campaigns" list. The placement and flow requests always
     * send an empty list there.
     */
    internal suspend fun getPresentationForEvent(
        identifier: String,
        userAttributes: Map<String, Any?>,
        builtInAttributes: Map<String, Any?>,
        campaigns: List<String>,
        isTypedPaywallSupported: Boolean = true,
        displayModeOverride: String? = null,
        async: Boolean = false
    ): Response<PresentationResponseWrapper> {
        /**
         * Same proxy and key lookup as the placement request; only the endpoint and the campaigns
         * argument differ.
         */
        val api = paywallService.retrofit.create(ApiService::class.java)
        val sha1 = PortHolder.networkConfiguration.apiKey?.sha1() ?: ""
        return api.getPresentationForEvent(
            sha1 = sha1,
            eventName = identifier,
            body = getAttributesBody(userAttributes, builtInAttributes, campaigns),
            isTypedPaywallSupported = isTypedPaywallSupported,
            displayModeOverride = displayModeOverride,
            async = async
        )
    }

    /**
     * Like getPresentationForEvent, but properties also become the body's custom_event_properties.
     * When properties is null, that body field stays null.
     */
    internal suspend fun getPresentationForCustomEvent(
        identifier: String,
        userAttributes: Map<String, Any?>,
        builtInAttributes: Map<String, Any?>,
        campaigns: List<String>,
        properties: Map<String, Any?>?,
        isTypedPaywallSupported: Boolean = true,
        displayModeOverride: String? = null,
        async: Boolean = false
    ): Response<PresentationResponseWrapper> {
        val api = paywallService.retrofit.create(ApiService::class.java)
        val sha1 = PortHolder.networkConfiguration.apiKey?.sha1() ?: ""
        return api.getPresentationForCustomEvent(
            sha1 = sha1,
            eventName = identifier,
            body = getAttributesBody(userAttributes, builtInAttributes, campaigns, properties),
            isTypedPaywallSupported = isTypedPaywallSupported,
            displayModeOverride = displayModeOverride,
            async = async
        )
    }

    /**
     * There is no async parameter, so the interface default false is always sent for flow actions.
     * flowActionId is passed through to a path parameter as given.
     */
    internal suspend fun getPresentationForFlowAction(
        flowId: String,
        flowStepId: String,
        flowActionId: String?,
        flowVersion: String,
        userAttributes: Map<String, Any?>,
        builtInAttributes: Map<String, Any?>,
        isTypedPaywallSupported: Boolean = true,
        displayModeOverride: String? = null
    ): Response<PresentationResponseWrapper> {
        val api = paywallService.retrofit.create(ApiService::class.java)
        val sha1 = PortHolder.networkConfiguration.apiKey?.sha1() ?: ""
        // The flow version goes into the path as a plain string. The body carries only custom and
        // built-in attributes, with no campaigns or properties.
        return api.getPresentationForFlowAction(
            sha1 = sha1,
            flowId = flowId,
            fromStepId = flowStepId,
            actionId = flowActionId,
            version = flowVersion,
            body = getAttributesBody(userAttributes, builtInAttributes),
            isTypedPaywallSupported = isTypedPaywallSupported,
            displayModeOverride = displayModeOverride
        )
    }

    /**
     * Worked example: attributes {"age" to 30}, an empty builtInAttributes map and the defaults
     * give a body whose customAttributes holds "age" converted by mapJsonValue. Its
     * builtInAttributes is an empty map, campaigns is an empty list and customEventProperties is
     * null.
     */
    internal fun getAttributesBody(
        attributes: Map<String, Any?>,
        builtInAttributes: Map<String, Any?>,
        campaignsIds: List<String> = listOf(),
        customEventProperties: Map<String, Any?>? = null
    ): PaywallCustomAttributes {
        // mapValues keeps every key and hands mapJsonValue the whole entry, not just the value, so
        // the conversion may depend on the key. An empty input gives an empty map.
        val customAttributes = attributes.mapValues { it.mapJsonValue() }
        // This local shadows the parameter of the same name, so from here on builtInAttributes
        // means the converted map.
        val builtInAttributes = builtInAttributes.mapValues { it.mapJsonValue() }
        // The safe call skips conversion when no properties were given, leaving the field null
        // rather than an empty map.
        val customProperties = customEventProperties?.toCustomEventProperties()

        return PaywallCustomAttributes(
            customAttributes = customAttributes,
            builtInAttributes = builtInAttributes,
            campaigns = campaignsIds,
            customEventProperties = customProperties
        )
    }
}
