package io.fenteno.ext

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Normalizes a caller-supplied `Fenteno.proxy(api = …)` base URL. Returns the normalized base
 * (always ending with `/`), or `null` when [url] cannot be used as one; an invalid value is
 * logged as an error and ignored.
 */
internal fun normalizeProxyApiUrl(url: String): String? {
    if (url.isBlank()) {
        rejectProxyApiUrl(url, "it is blank")
        return null
    }
    val parsed = url.toHttpUrlOrNull()
    if (parsed == null) {
        rejectProxyApiUrl(url, "the HTTP client cannot use it as a base URL")
        return null
    }
    // Checked after parsing because toHttpUrlOrNull also accepts http.
    if (parsed.scheme != "https") {
        rejectProxyApiUrl(url, "only https is supported")
        return null
    }
    // The host is checked as written in the URL rather than as parsed by OkHttp.
    val writtenAuthority = writtenAuthority(url)
    if (writtenAuthority.isNullOrEmpty()) {
        rejectProxyApiUrl(url, "it has no host")
        return null
    }
    if (parsed.query != null || parsed.fragment != null) {
        rejectProxyApiUrl(url, "a base URL cannot carry a query or a fragment")
        return null
    }
    // Reject credentials in the URL so a user:password base URL is never accepted.
    if (parsed.username.isNotEmpty() || parsed.password.isNotEmpty()) {
        rejectProxyApiUrl(url, "a base URL cannot carry credentials — authenticate with a header")
        return null
    }

    val path = parsed.encodedPath
    return if (path.endsWith("/")) parsed.toString() else parsed.newBuilder().encodedPath("$path/").build().toString()
}

/** The authority exactly as written in the URL; null when there is nothing after the scheme. */
private fun writtenAuthority(url: String): String? {
    val afterScheme = url.substringAfter("://", missingDelimiterValue = "")
    if (afterScheme.isEmpty()) return null
    return afterScheme.takeWhile { it != '/' && it != '?' && it != '#' }
}

private fun rejectProxyApiUrl(url: String, reason: String) {
    PLYLogger.e(
        "Ignoring proxy(api = \"${redactProxyApiUrl(url)}\") because $reason. Pass an https base URL such as " +
            "\"https://svc.fenteno.io\" — the Fenteno API stays on its production host until then.",
    )
}

/** Drops the query and fragment and redacts the userinfo portion of a URL before it is logged. */
private fun redactProxyApiUrl(url: String): String {
    // Query and fragment are cut first, so they never reach the log and an '@' inside them is not
    // taken as credentials.
    val withoutQueryOrFragment = url.substringBefore('?').substringBefore('#')
    val idx = withoutQueryOrFragment.indexOf("://")
    if (idx < 0) return withoutQueryOrFragment
    val authorityStart = idx + 3
    // The userinfo ends at the last '@' of the authority, as the URL parser reads it, so a
    // password holding an '@' is redacted whole.
    val credentialsEnd = writtenAuthority(withoutQueryOrFragment).orEmpty().lastIndexOf('@')
    if (credentialsEnd < 0) return withoutQueryOrFragment
    return withoutQueryOrFragment.substring(0, authorityStart) +
        "***@" +
        withoutQueryOrFragment.substring(authorityStart + credentialsEnd + 1)
}
