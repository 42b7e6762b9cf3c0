/*
 * Turns markdown-style links, bold, italic and strikethrough in a SpannableStringBuilder into
 * Android spans in place, then strips the markup. parse runs one regex pass per MarkdownType in
 * enum order. Each pass styles its matches and records the marker ranges, but deletes them only
 * after the scan, so the matcher's indices stay valid while it runs. Backslash escapes are removed
 * last, so every pass's `(?<!\\)` lookbehind still sees them. Link matches also get a tap handler
 * and switch the TextView to link movement.
 */
package io.fenteno.common

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.widget.TextView
import java.util.regex.Pattern

object MarkdownHelper {
    fun parse(spannable: SpannableStringBuilder, view: TextView) {
        MarkdownType.values().forEach { type ->
            applyMarkdownSpan(spannable, type, view)
        }

        removeEscapeCharacters(spannable)
    }

    internal fun applyMarkdownSpan(spannable: SpannableStringBuilder, markdownType: MarkdownType, view: TextView) {
        val pattern = Pattern.compile(markdownType.regex)
        val matcher = pattern.matcher(spannable)

        val matchesToRemove = mutableListOf<Pair<Int, Int>>() // to delete

        while (matcher.find()) {

            if (markdownType == MarkdownType.LINK) {

                val startLink = matcher.start(2)
                val endLink = matcher.end(2)

                val linkText = matcher.group(2)
                val linkUrl = matcher.group(3)

                // Without LinkMovementMethod the TextView does not pass taps to the clickable
                // span.
                view.movementMethod = LinkMovementMethod.getInstance()

                // The clickable and underline spans cover only the label. When the brackets and
                // (url) are deleted later, the spans shift with the text, because
                // SpannableStringBuilder moves span bounds on delete.
                spannable.setLinkSpan(linkText, linkUrl, startLink, endLink)

                matchesToRemove.add(Pair(startLink - 1, startLink)) // Remove [
                matchesToRemove.add(Pair(endLink, endLink + 1)) // Remove ]
                // The range runs from the '(' before group 3 through the ')' after it.
                matchesToRemove.add(Pair(matcher.start(3) - 1, matcher.end(3) + 1)) // Remove (url)

            } else {

                val startText = matcher.start(1)
                val endText = matcher.end(1)

                val text = matcher.group(1) ?: ""
                if (text.isBlank()) {
                    // A blank body, such as '****', gets no span, and the whole match, markers
                    // included, is deleted.
                    matchesToRemove.add(Pair(matcher.start(), matcher.end())) // to delete entire match
                    continue
                }

                // Save tags to delete
                matchesToRemove.add(Pair(matcher.start(), matcher.start() + markdownType.tagLength)) // tag start
                // Example: '**hi**' yields (0,2) and (4,6). Deleting (4,6) and then (0,2) leaves
                // 'hi', with the bold span moved from 2..4 to 0..2.
                matchesToRemove.add(Pair(matcher.end() - markdownType.tagLength, matcher.end()))    // tag end

                when (markdownType) {
                    MarkdownType.BOLD -> {
                        spannable.setSpan(StyleSpan(Typeface.BOLD), startText, endText, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }

                    MarkdownType.ITALIC -> {
                        spannable.setSpan(StyleSpan(Typeface.ITALIC), startText, endText, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }

                    MarkdownType.STRIKETHROUGH -> {
                        spannable.setSpan(StrikethroughSpan(), startText, endText, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }

                    else -> {}
                }
            }
        }

        // Remove matches in reverse order to avoid shifting indices
        matchesToRemove.reversed().forEach { (start, end) ->
            spannable.delete(start, end)
        }
    }

    internal fun removeEscapeCharacters(spannable: SpannableStringBuilder) {
        var i = 0
        // After a backslash is deleted, the escaped character moves to index i and i++ skips it.
        // So a doubled backslash before '*' leaves one backslash and the star.
        while (i + 1 < spannable.length) {
            if (spannable[i] == '\\' && spannable[i + 1].isAsciiPunctuation()) {
                spannable.delete(i, i + 1) // remove backslash
            }
            i++
        }
    }
}

fun Char.isAsciiPunctuation(): Boolean {
    // Covers the four ASCII punctuation blocks 0x21–0x2F, 0x3A–0x40, 0x5B–0x60 and 0x7B–0x7E, so a
    // backslash itself counts as escapable.
    return this in '!'.. '/' || this in ':'..'@' || this in '['..'`' || this in '{'..'~'
}

fun Spannable.setLinkSpan(text: String?, url: String?, start: Int, end: Int) {
    if (text == null || url == null) {
        return
    }

    val clickableSpan = MarkdownLinkSpan(url)
    setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    setSpan(UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}
