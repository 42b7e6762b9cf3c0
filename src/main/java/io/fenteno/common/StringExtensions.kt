package io.fenteno.common

import java.net.URLEncoder
import java.security.MessageDigest

/**
 * SHA-1 digest of the UTF-8 bytes, as 40 lowercase hex digits. The backend addresses an app by the
 * SHA-1 of its API key.
 */
internal fun String.sha1(): String =
    MessageDigest.getInstance("SHA-1").digest(toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

/**
 * URL-encodes the string as UTF-8, so it can be sent in a header or a path.
 */
internal fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8")
