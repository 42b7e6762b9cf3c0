package io.fenteno.ext

import io.fenteno.managers.PLYManager

/**
 * Anchored at both ends, so any extra text fails to match. The prefix allows only lowercase
 * letters, while the hex digits accept either case.
 */
private val ANONYMOUS_ID_REGEX = Regex("^([a-z]+_)?[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

/**
 * Adopts a redemption `auid` as this install's anonymous user id when no
 * anonymous id is already set. If one is already set, it is kept and the incoming `auid`
 * is ignored.
 */
internal fun adoptAnonymousUserIdIfUnset(auid: String?) {
    // A null or malformed auid never reaches storage; it only logs a warning.
    if (auid != null && isAdoptableAnonymousUserId(auid)) {
        val storage = PLYManager.storage
        if (storage.hasAnonymousUserId()) {
            PLYLogger.internalLog("[Redemption] anonymous id already set; keeping existing identity (auid not adopted).")
        } else {
            storage.setAnonymousUserId(auid)
            PLYLogger.internalLog("[Redemption] adopted the redemption auid as the anonymous user id.")
        }
    } else {
        PLYLogger.internalLog("[Redemption] ignoring redemption auid; not a valid anonymous identifier.", level = LogLevel.WARN)
    }
}

/**
 * Accepts only a hyphenated UUID, optionally preceded by a lowercase prefix and an underscore.
 */
internal fun isAdoptableAnonymousUserId(candidate: String): Boolean {
    return ANONYMOUS_ID_REGEX.matches(candidate)
}
