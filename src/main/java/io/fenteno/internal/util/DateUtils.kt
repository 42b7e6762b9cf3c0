package io.fenteno.internal.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Dates as the SDK stores and sends them: ISO 8601 in UTC with milliseconds,
 * e.g. "2024-05-01T10:15:30.000Z".
 */
internal object DateUtils {
    private const val FENTENO_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

    /** A new formatter each time, since SimpleDateFormat is not thread-safe. */
    fun fentenoDateFormat(): SimpleDateFormat =
        SimpleDateFormat(FENTENO_DATE_PATTERN, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /** Now, formatted. */
    fun getCurrentDate(): String = toISO8601(Date())

    /** Now, in milliseconds since the epoch. */
    fun getCurrentTimestamp(): Long = System.currentTimeMillis()

    fun toISO8601(date: Date): String = fentenoDateFormat().format(date)

    /** Parses a formatted date; null when [date] is not one. */
    fun toDate(date: String): Date? = try {
        fentenoDateFormat().parse(date)
    } catch (e: ParseException) {
        null
    }

    /** Milliseconds since the epoch of a formatted date; null when [date] is not one. */
    fun toEpoch(date: String): Long? = toDate(date)?.time

    /** Whole seconds from [epochMillis] until now; negative for a date in the future. */
    fun intervalInSecondsSinceNow(epochMillis: Long): Long =
        (System.currentTimeMillis() - epochMillis) / 1000

    /** True when both dates fall on the same calendar day in the device's time zone. */
    fun isSameDay(first: Date, second: Date): Boolean {
        val a = Calendar.getInstance().apply { time = first }
        val b = Calendar.getInstance().apply { time = second }
        return a.get(Calendar.ERA) == b.get(Calendar.ERA) &&
            a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
            a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    }
}

/**
 * Parses a date in the SDK's format; null when the string is not one.
 */
internal fun String.toDate(): Date? = DateUtils.toDate(this)
