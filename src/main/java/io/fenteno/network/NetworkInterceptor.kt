/*
 * An OkHttp interceptor that stamps every request passing through it with SDK, app, user, privacy
 * and capability headers and reports it to telemetry as a span. intercept starts a span through
 * PLYManager.telemetryController, adds a W3C traceparent header, builds the other headers in
 * addHeaders, then proceeds and ends the span with the response or the error. Package info and app
 * label are read once at construction, and the User-Agent is built on first use. Other header
 * values are read fresh on each call from Fenteno, PLYManager.networkContext and storage.
 * Telemetry and header-building failures are caught, so only errors from the chain itself reach
 * the caller.
 */
package io.fenteno.network

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import androidx.annotation.VisibleForTesting
import io.fenteno.common.ExcludeGenerated
import io.fenteno.ext.PLYAppTechnology
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.internal.contracts.appPackageIdHeaderName
import io.fenteno.managers.PLYManager
import io.fenteno.models.privacy.toMinifiedJson
import io.fenteno.storage.PLYStorage
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.storage.userData.toMinifiedJson
import io.fenteno.telemetry.HttpRequestHandle
import io.fenteno.telemetry.TraceResponseReader
import java.io.IOException
import java.lang.reflect.Method
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import retrofit2.Invocation
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.OPTIONS
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT

/**
 * A null context, or a failing PackageManager lookup, leaves both cached values null. The
 * package-id header is then sent empty, and the version and app-name parts are left out.
 */
@ExcludeGenerated
class NetworkInterceptor(
    private val context: Context?,
    private val storage: PLYStorage,
) : Interceptor {

    // PackageManager lookups are resolved once, at construction.
    private val cachedPackageInfo: PackageInfo? =
        runCatching { context?.packageManager?.getPackageInfo(context.packageName, 0) }.getOrNull()
    /**
     * runCatching turns any exception from the label lookup into null instead of failing
     * construction.
     */
    private val cachedAppLabel: String? =
        runCatching {
            context?.applicationInfo?.let { ai ->
                context.packageManager?.getApplicationLabel(ai)?.toString()
            }
        }.getOrNull()
    // User-Agent is built once, on first use.
    internal val userAgent: String by lazy { buildUserAgent() }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()

        // Telemetry HTTP bridge: every Fenteno HTTP request gets a span.
        // The traceparent header carries the traceId/spanId into the
        // backend request, and failures are reported on the span.
        val handle = runCatching {
            // The span is named by the route template, e.g. "/plans", when Retrofit tagged the
            // request; otherwise by the raw encoded path.
            PLYManager.telemetryController.httpRequestWillStart(
                method = request.method,
                apiPath = apiPath(request),
            )
        }.getOrNull()
        // If starting the span threw, handle is null and no traceparent header is added.
        runCatching { handle?.let { builder.header("traceparent", traceparent(it)) } }

        // A failure here is only logged. The request is still sent, carrying whichever headers
        // were added before the throw.
        try {
            addHeaders(builder, request.url.toString())
        } catch (e: Throwable) {
            PLYLogger.e("Error building headers", e)
        }

        return try {
            val response = chain.proceed(builder.build())
            // The span ends before the response is returned, so the recorded status is available
            // before the body is read.
            endSpanSafely(handle, request, response, null)
            response
        } catch (e: TooManyRequestException) {
            // Propagated without ending the span.
            throw e
        } catch (e: IOException) {
            endSpanSafely(handle, request, response = null, error = e)
            throw e
        } catch (e: Throwable) {
            // Non-IO throwables get the same treatment as IOException: the span records the error,
            // then the original exception is rethrown unchanged.
            endSpanSafely(handle, request, response = null, error = e)
            throw e
        }
    }

    /**
     * Wrapping in runCatching keeps a telemetry failure from replacing the real response or
     * exception.
     */
    private fun endSpanSafely(handle: HttpRequestHandle?, request: Request, response: Response?, error: Throwable?) {
        runCatching { endSpan(handle, request, response, error) }
    }

    private fun endSpan(handle: HttpRequestHandle?, request: Request, response: Response?, error: Throwable?) {
        // With no handle there is no span to close, so nothing is reported.
        handle ?: return
        PLYManager.telemetryController.httpRequestDidEnd(
            handle = handle,
            url = request.url.toString(),
            serverAddress = request.url.host,
            statusCode = response?.code,
            errorType = error?.let { it.message ?: it.javaClass.simpleName },
            // A response served entirely from the OkHttp cache made no real
            // network call (cacheResponse set, no networkResponse).
            fromLocalCache = response?.let {
                // Only a pure cache hit counts. A conditional request revalidated over the network
                // has networkResponse set and is reported as false.
                it.networkResponse == null && it.cacheResponse != null
            } ?: false,
            correlationAttributes = TraceResponseReader.read(response?.headers),
        )
    }

    /**
     * W3C trace-context layout: version, traceId, spanId, flags. A sampled handle yields
     * "00-<traceId>-<spanId>-01".
     */
    private fun traceparent(handle: HttpRequestHandle): String {
        val flags = if (handle.sampled) "01" else "00"
        return "00-${handle.traceId}-${handle.spanId}-$flags"
    }

    /// Extract the Retrofit ``@GET("/plans") / @POST(...)`` template
    /// matching the outgoing request. Falls back to the request's own
    /// encoded path when Retrofit didn't run (raw OkHttp call) or the
    /// service method has no HTTP method annotation.
    private fun apiPath(request: Request): String {
        // Retrofit tags the request with an Invocation holding the service method.
        val invocation = request.tag(Invocation::class.java)
        if (invocation != null) {
            val method = invocation.method()
            if (method != null) {
                routeTemplate(method)?.let { return it }
            }
        }
        // encodedPath keeps percent-escapes, so a raw call to "/a b" reports "/a%20b".
        return request.url.encodedPath
    }

    private fun routeTemplate(method: Method): String? {
        // Annotations are scanned in reflection order, and the first HTTP-method annotation found
        // wins.
        for (annotation in method.annotations) {
            val path: String? = when (annotation) {
                is GET -> annotation.value
                is POST -> annotation.value
                is PUT -> annotation.value
                is DELETE -> annotation.value
                is PATCH -> annotation.value
                is HEAD -> annotation.value
                is OPTIONS -> annotation.value
                else -> null
            }
            if (path != null) return path
        }
        return null
    }

    private fun addHeaders(request: Request.Builder, url: String) {
        // header replaces any User-Agent already on the request; the addHeader calls below append
        // instead of replacing.
        request.header("User-Agent", userAgent)
        request.addHeader("Accept-Language", getLanguage())
        request.addHeader("X-API-VERSION", "4")

        val packageId = cachedPackageInfo?.packageName ?: ""
        // The header name depends on the store kind. The value is empty when package info could
        // not be read.
        request.addHeader(PLYManager.networkContext.storeKind.appPackageIdHeaderName(), packageId)

        // Optional values (API key, app version, bridge version, store name, session) are skipped
        // entirely when null rather than sent empty.
        Fenteno.apiKey?.let { request.addHeader("X-API-KEY", it) }
        cachedPackageInfo?.versionName?.let { request.addHeader("X-APPLICATION-VERSION", it) }
        request.addHeader("X-SDK-VERSION", Fenteno.sdkVersion)
        Fenteno.sdkBridgeVersion?.let { request.addHeader("X-SDK-BRIDGE-VERSION", it) }

        request.addHeader("X-APP-TECHNOLOGY", Fenteno.appTechnology.name)
        request.addHeader("X-USER-ANONYMOUS-ID", Fenteno.anonymousUserId)

        request.addHeader("X-SDK-RUNNING-MODE", Fenteno.runningMode.name)
        PLYManager.networkContext.storeName?.let { request.addHeader("X-STORE-NAME", it) }
        PLYManager.networkContext.sessionId?.let { request.addHeader("X-SESSION-ID", it) }

        val isDoNotTrack = PLYManager.networkContext.privacyGates.disallowIdentification()
        val hasIdentificationRestriction = hasIdentificationRestriction(url)

        val userIdEncoded = storage.vendorUserIdEncoded
        // The vendor ID is withheld only when both flags are true. For example, with do-not-track
        // on and a URL containing "/events", X-IS-LOGGED-IN is still "1" but X-USER-VENDOR-ID is
        // absent.
        if (userIdEncoded != null) {
            request.addHeader("X-IS-LOGGED-IN", "1")
            // Privacy contract: when identification is restricted AND this URL is in our
            // identification-restricted list, we still send the anonymous ID but BLOCK the vendor ID.
            if (!isDoNotTrack || !hasIdentificationRestriction) {
                request.addHeader("X-USER-VENDOR-ID", userIdEncoded)
            }
        } else {
            request.addHeader("X-IS-LOGGED-IN", "0")
        }

        // Sent on every request, whether or not a vendor user ID is stored.
        request.addHeader("X-PRIVACY-DO-NOT-TRACK-USER-VENDOR-ID", if (isDoNotTrack) "1" else "0")
        request.addHeader("X-OFFERING", PLYUserDataStorage.internalDynamicOfferings.toMinifiedJson())
        request.addHeader(
            "X-PRIVACY-CONSENT-REVOKED-FEATURES",
            PLYManager.networkContext.privacyGates.dataProcessingPurposes.toMinifiedJson(),
        )
        // Declares which integrator hooks are present, as a comma-separated list.
        request.addHeader("X-IMPLEMENTED-METHODS", implementedMethods())
    }

    /**
     * Builds a descriptive User-Agent string identifying the SDK context.
     *
     * Format: Fenteno/6.2.0 [<TechType>/<BridgeVersion>] Mode/<Mode> [Store/<Store>] Android/<Release> Device/<Manufacturer>_<Model> [AppName/<App>] [AppVersion/<Ver>] okhttp/4.12.0
     */
    private fun buildUserAgent(): String = buildString {
        // Because userAgent is lazy, the mode, store name and bridge version are captured at first
        // use and not refreshed for later requests.
        append("Fenteno/${Fenteno.sdkVersion}")

        when (Fenteno.appTechnology) {
            PLYAppTechnology.NATIVE -> { /* no suffix */ }
            // A bridge technology with no bridge version set shows "unknown", e.g. "
            // Flutter/unknown".
            PLYAppTechnology.FLUTTER -> append(" Flutter/${Fenteno.sdkBridgeVersion ?: "unknown"}")
            PLYAppTechnology.REACT_NATIVE -> append(" ReactNative/${Fenteno.sdkBridgeVersion ?: "unknown"}")
            PLYAppTechnology.CORDOVA -> append(" Cordova/${Fenteno.sdkBridgeVersion ?: "unknown"}")
            PLYAppTechnology.UNITY -> append(" Unity/${Fenteno.sdkBridgeVersion ?: "unknown"}")
        }

        append(" Mode/${Fenteno.runningMode.name}")

        PLYManager.networkContext.storeName?.let { append(" Store/$it") }

        append(" Android/${Build.VERSION.RELEASE}")
        // Manufacturer "Google" and model "Pixel 7" become "Device/Google_Pixel_7".
        append(" Device/${sanitize(Build.MANUFACTURER)}_${sanitize(Build.MODEL)}")

        // Integrator app name (uses the cached getApplicationLabel lookup)
        cachedAppLabel?.let { append(" AppName/${sanitize(it)}") }

        // Integrator app version
        cachedPackageInfo?.versionName?.let { append(" AppVersion/${sanitize(it)}") }

        // OkHttp version
        append(" okhttp/4.12.0")
    }

    /**
     * Every character outside letters, digits, '.', '_' and '-' becomes '_', so "My App!" becomes
     * "My_App_".
     */
    private fun sanitize(value: String): String =
        value.replace(Regex("[^a-zA-Z0-9._-]"), "_")

    private fun implementedMethods(): String {
        val methods: ArrayList<String> = ArrayList()
        // The theme mode entry always comes first. The other entries follow in this fixed order,
        // e.g. "THEME_MODE_<mode>,UI_HANDLER,CAN_OPEN_DEEPLINK".
        methods.add("THEME_MODE_" + Fenteno.getThemeMode().name)
        if (Fenteno.lottieView != null) methods.add("LOTTIE")
        if (Fenteno.uiHandler != null) methods.add("UI_HANDLER")
        if (Fenteno.eventListener != null) methods.add("EVENT_DELEGATE")
        if (Fenteno.purchaseListener != null) methods.add("PURCHASE_DELEGATE")
        if (Fenteno.userAttributeListener != null) methods.add("USER_ATTRIBUTE_DELEGATE")
        // Adds one entry per intercepted action name, in the collection's iteration order.
        PLYManager.networkContext.interceptedActionNames.forEach { name ->
            methods.add("INTERCEPTOR_$name")
        }
        if (PLYManager.networkContext.hasDefaultCallbackDismissHandler) methods.add("DEFAULT_PRESENTATION_DISMISSED_HANDLER")
        if (Fenteno.allowDeeplink) methods.add("CAN_OPEN_DEEPLINK")
        return methods.joinToString(",")
    }

    // URL is used to determine whether the request is allowed to attach the vendor user ID.
    @VisibleForTesting
    internal fun hasIdentificationRestriction(url: String): Boolean {
        // Matching is a case-insensitive substring test on the whole URL. "configuration" has no
        // slash and matches anywhere, query string included. "/presentations/" needs the trailing
        // slash, so ".../presentations/abc" matches but ".../presentations" does not.
        val identificationRestrictedEndpoints = arrayListOf(
            "configuration",
            "/events",
            "/custom_events",
            "/flows",
            "/presentations/",
        )
        return identificationRestrictedEndpoints.any { url.contains(it, true) }
    }

    private fun getLanguage(): String {
        val language = PLYManager.networkContext.language
        val regionalLanguages = PLYManager.configuration.regionalLanguages
        // Locale pt_BR becomes "pt-br" here, so it can be compared case-insensitively with
        // configured regional entries such as "pt-BR".
        val languageRegion = language.toString().lowercase().replace("_", "-")

        // When a regional entry matches, the full locale string is sent, e.g. "pt_BR". Otherwise
        // only the language part is sent, e.g. "pt".
        val regionOrLanguage = regionalLanguages.firstOrNull { it.lowercase() == languageRegion }
        return when {
            regionOrLanguage != null -> language.toString()
            // Map legacy ISO 639 codes (iw, in, ji) to their current codes
            language.language == Locale("iw").language -> Locale("he").toString()
            language.language == Locale("in").language -> Locale("id").toString()
            language.language == Locale("ji").language -> Locale("yi").toString()
            else -> language.language
        }
    }
}
