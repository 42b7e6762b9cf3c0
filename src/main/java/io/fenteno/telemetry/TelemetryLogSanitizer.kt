package io.fenteno.telemetry

import kotlin.text.Regex

/**
 * PII filter applied to values the SDK emits as telemetry — HTTP error messages,
 * console-log excerpts, exception messages.
 *
 * The filter is intentionally conservative: anything that *looks* like an email is rewritten,
 * and any caller-supplied identifying value gets stripped before serialisation.
 */
internal object TelemetryLogSanitizer {

    /**
     * Sanitise [message] before it lands in an OTLP body. [sensitiveValues] should hold every
     * concrete identity string the caller knows about. Each occurrence of a value of at least
     * four characters is replaced with a fixed marker so the resulting message keeps its shape.
     * When [redactBlobs] is set, long opaque runs are redacted as well.
     */
    fun sanitize(
        message: String,
        sensitiveValues: List<String> = emptyList(),
        redactBlobs: Boolean = true,
    ): String = scrub(message, sensitiveValues, redactLongBlobs = redactBlobs)

    /**
     * URL-safe sanitisation. Strips email addresses + sensitive substrings but LEAVES long
     * opaque segments untouched (API paths can be long and look like base64).
     */
    fun sanitizeUrl(
        url: String,
        sensitiveValues: List<String> = emptyList(),
    ): String = scrub(url, sensitiveValues, redactLongBlobs = false)

    private fun scrub(message: String, sensitiveValues: List<String>, redactLongBlobs: Boolean): String {
        var out = message
        for (value in sensitiveValues) {
            // Values shorter than four characters are skipped and stay in the output unchanged.
            if (value.length < 4) continue
            // Literal values go first, so one containing an email becomes "[redacted]", not
            // "[redacted:email]".
            out = out.replace(value, "[redacted]")
        }
        out = emailRegex.replace(out, "[redacted:email]")
        if (redactLongBlobs) {
            // The brackets and colon in earlier markers fall outside the blob character set, so
            // markers split runs and are never rewritten. A 64-character token is replaced; 63
            // characters are kept.
            out = blobRegex.replace(out, "[redacted:blob]")
        }
        return out
    }

    // Loose email matcher tuned for log scrubbing — false positives are acceptable
    // (the message stays useful even with a stray redaction).
    private val emailRegex = Regex("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")

    // Run of 64+ alphanumeric / `+` / `/` / `=` / `_` / `-` / `.` chars: JWT segment, base64 token, etc.
    // Loose on purpose — anything that looks like an opaque credential goes.
    private val blobRegex = Regex("[A-Za-z0-9+/=_\\-.]{64,}")
}
