package io.fenteno.common

import io.fenteno.ext.PLYLogger
import java.util.concurrent.CancellationException

/**
 * Renders Liquid placeholders `{{ ns.path }}` / `{{ ns.path | filter }}` inside text content.
 *
 * Pure text transformation: no span insertion and no structural change.
 */
internal object PersonalizedTokenHelper {

    /** Reserved namespaces selecting user attributes. */
    private val LIQUID_NAMESPACES = setOf("user")

    // Non-greedy scan so `{{` hitting another token's `}}` does not swallow that token.
    private val TAG_REGEX = Regex("\\{\\{[\\s\\S]*?\\}\\}")

    /**
     * `Hi {{ user.name }}!` becomes `Hi ` + the rendering of `{{user.name}}` + `!`; `{{ other.x
     * }}` and `{{ user }}` stay as written.
     */
    fun parse(text: String, userAttributesContext: Map<String, Map<String, Any>>): String {
        // Fast path: no placeholder opener -> no allocation, no scan.
        if (!text.contains("{{")) return text

        // Fail-safe: any unexpected error -> original text.
        return try {
            val result = StringBuilder(text.length)
            var cursor = 0

            for (m in TAG_REGEX.findAll(text)) {
                if (m.range.first > cursor) {
                    result.append(text, cursor, m.range.first)
                }
                val raw = m.value
                // Strips the braces and padding so LiquidParser gets a normalized tag.
                val inner = raw.substring(2, raw.length - 2).trim()

                if (isLiquidNamespaced(inner)) {
                    result.append(LiquidParser.render("{{$inner}}", userAttributesContext))
                } else {
                    // Unknown tag: preserve the raw token verbatim.
                    result.append(raw)
                }
                // range.last is inclusive, hence +1.
                cursor = m.range.last + 1
            }
            if (cursor < text.length) result.append(text, cursor, text.length)
            result.toString()
        } catch (exception: CancellationException) {
            // Rethrown so cancellation is not turned into the fallback text.
            throw exception
        } catch (error: Throwable) {
            PLYLogger.e("PersonalizedTokenHelper failed", error)
            // Any failure drops the partial output and returns the input unchanged.
            text
        }
    }

    /**
     * `user.name | upcase` passes with namespace `user` and path `name`; a bare `user` has an
     * empty path and fails.
     */
    private fun isLiquidNamespaced(inner: String): Boolean {
        val baseToken = inner.baseTokenBeforePipe().trim()
        val namespace = baseToken.substringBefore('.').trim()
        val path = baseToken.substringAfter('.', "").trim()
        return namespace in LIQUID_NAMESPACES && path.isNotEmpty()
    }

    /**
     * Text before the first `|` outside a double-quoted string, or the whole string. A backslash
     * skips the next char, so `\"` does not toggle quoting.
     */
    private fun String.baseTokenBeforePipe(): String {
        var insideString = false
        var escaped = false
        forEachIndexed { index, char ->
            if (escaped) {
                escaped = false
                return@forEachIndexed
            }
            when (char) {
                '"' -> insideString = !insideString
                '\\' -> escaped = true
                '|' -> if (!insideString) return substring(0, index)
            }
        }
        return this
    }
}
