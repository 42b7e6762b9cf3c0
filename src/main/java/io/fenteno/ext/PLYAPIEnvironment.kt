package io.fenteno.ext

/**
 * The backend the SDK talks to. [Production] is the Fenteno host; [Custom] is a base URL the app
 * chose with `Fenteno.Builder.proxy(...)`. Changing `Fenteno.environment` after initialization
 * rebuilds the HTTP clients on the new base URLs.
 */
sealed class PLYAPIEnvironment(
    /** Base URL of the API calls; always ends with "/" so relative routes are appended to it. */
    internal val baseUrl: String,
    paywallBaseUrl: String?,
    analyticsBaseUrl: String?,
) {
    /** Base URL of the paywall service (presentations, flows and the API calls it carries). */
    internal val paywallUrl: String = paywallBaseUrl ?: baseUrl

    /** Base URL of the analytics service (event batches). */
    internal val analyticsUrl: String = analyticsBaseUrl ?: baseUrl

    /** The Fenteno production backend. */
    object Production : PLYAPIEnvironment(PRODUCTION_BASE_URL, null, null)

    /**
     * A custom backend. A null paywall or analytics base falls back to [baseUrl], so one URL can
     * serve every call.
     */
    class Custom(
        baseUrl: String,
        paywallBaseUrl: String?,
        analyticsBaseUrl: String?,
    ) : PLYAPIEnvironment(baseUrl, paywallBaseUrl, analyticsBaseUrl)

    internal companion object {
        /** The one production host; nothing else in the code names it. */
        const val PRODUCTION_BASE_URL = "https://api.fenteno.io/"
    }
}
