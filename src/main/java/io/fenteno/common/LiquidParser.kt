package io.fenteno.common

import java.util.Locale

/**
 * A small renderer of Liquid output tags as screens use them for personalised text:
 * `{{user.first_name}}`, `{{ user.first_name | capitalize | default: "there" }}`.
 *
 * The variable is a dotted path whose first part names a map of the context (`user` → the user's
 * attributes) and whose remaining parts walk into it. Filters apply left to right. A missing value
 * renders as an empty string unless a `default` filter gives one.
 *
 * Filters: `default: x`, `upcase`, `downcase`, `capitalize`, `strip`, `append: x`, `prepend: x`,
 * `truncate: n`, `replace: a, b`. Unknown filters leave the value unchanged. Arguments are quoted
 * strings (`"…"` or `'…'`), numbers, or variable paths resolved in the same context.
 */
internal object LiquidParser {

    /**
     * Renders the single output [tag] (braces included) against [context]; text outside a tag is
     * not expected here (PersonalizedTokenHelper cuts tags out of the text first).
     */
    fun render(tag: String, context: Map<String, Map<String, Any>>): String {
        val inner = tag.trim().removePrefix("{{").removeSuffix("}}").trim()
        val parts = splitOutsideQuotes(inner, '|')
        var value: Any? = resolve(parts.first().trim(), context)
        parts.drop(1).forEach { filter ->
            value = applyFilter(value, filter.trim(), context)
        }
        return format(value)
    }

    /** The value at dotted [path] in [context], or null when any part is missing. */
    private fun resolve(path: String, context: Map<String, Map<String, Any>>): Any? {
        val keys = path.split('.').map { it.trim() }
        if (keys.isEmpty() || keys.first().isEmpty()) return null
        var current: Any? = context[keys.first()]
        for (key in keys.drop(1)) {
            current = (current as? Map<*, *>)?.get(key) ?: return null
        }
        return current
    }

    private fun applyFilter(value: Any?, filter: String, context: Map<String, Map<String, Any>>): Any? {
        val name = filter.substringBefore(':').trim().lowercase(Locale.ROOT)
        val args = if (filter.contains(':')) {
            splitOutsideQuotes(filter.substringAfter(':'), ',').map { argument(it.trim(), context) }
        } else {
            emptyList()
        }
        val text = value?.let { format(it) }
        return when (name) {
            // Liquid's default replaces nil, false and empty strings.
            "default" -> if (value == null || value == false || text.isNullOrEmpty()) args.firstOrNull() else value
            "upcase" -> text?.uppercase(Locale.getDefault())
            "downcase" -> text?.lowercase(Locale.getDefault())
            "capitalize" -> text?.replaceFirstChar { it.titlecase(Locale.getDefault()) }
            "strip" -> text?.trim()
            "append" -> (text ?: "") + format(args.firstOrNull())
            "prepend" -> format(args.firstOrNull()) + (text ?: "")
            "truncate" -> {
                val length = (args.firstOrNull() as? Number)?.toInt() ?: format(args.firstOrNull()).toIntOrNull()
                if (text != null && length != null && text.length > length) {
                    // Liquid counts the "..." ellipsis within the length.
                    text.take((length - 3).coerceAtLeast(0)) + "..."
                } else {
                    text
                }
            }
            "replace" -> if (args.size >= 2) text?.replace(format(args[0]), format(args[1])) else text
            else -> value
        }
    }

    /** A filter argument: a quoted string, a number, or else a variable path (null if unknown). */
    private fun argument(raw: String, context: Map<String, Map<String, Any>>): Any? {
        if (raw.length >= 2 && (raw.first() == '"' && raw.last() == '"' || raw.first() == '\'' && raw.last() == '\'')) {
            return raw.substring(1, raw.length - 1).replace("\\\"", "\"").replace("\\'", "'")
        }
        raw.toLongOrNull()?.let { return it }
        raw.toDoubleOrNull()?.let { return it }
        return resolve(raw, context)
    }

    /** Text of [value]: empty for null, whole doubles without their ".0". */
    private fun format(value: Any?): String = when (value) {
        null -> ""
        is Double -> if (value % 1.0 == 0.0 && !value.isInfinite()) value.toLong().toString() else value.toString()
        is Float -> if (value % 1f == 0f && !value.isInfinite()) value.toLong().toString() else value.toString()
        else -> value.toString()
    }

    /** Splits [text] at [separator]s that are outside quoted strings; backslash escapes a char. */
    private fun splitOutsideQuotes(text: String, separator: Char): List<String> {
        val parts = mutableListOf<String>()
        val current = StringBuilder()
        var quote: Char? = null
        var escaped = false
        for (char in text) {
            when {
                escaped -> { current.append(char); escaped = false }
                char == '\\' -> { current.append(char); escaped = true }
                quote != null -> { current.append(char); if (char == quote) quote = null }
                char == '"' || char == '\'' -> { current.append(char); quote = char }
                char == separator -> { parts.add(current.toString()); current.clear() }
                else -> current.append(char)
            }
        }
        parts.add(current.toString())
        return parts
    }
}
