package io.fenteno.telemetry

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.annotation.RestrictTo

/**
 * Debug overrides for the telemetry configuration, read from the SDK's preference
 * store in debuggable builds only. Every field is `null` (or empty for the per-context
 * maps) when nothing was set; only an explicit value overrides the base configuration.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal data class TelemetryDebugOverride(
    val mode: TelemetryMode? = null,
    val endpoint: String? = null,
    val otelKey: String? = null,
    val headers: Map<String, String>? = null,
    /** Ignored unless finite, and clamped to [0, 1] by [mergedOver]. */
    val tracesSampleRate: Double? = null,
    val logsMinSeverity: Int? = null,
    val crashReporting: Boolean? = null,
    val tracing: Map<TelemetryContext, Boolean> = emptyMap(),
    val crashDetection: Map<TelemetryContext, Boolean> = emptyMap()
) {
    /**
     * Merges these debug overrides over [base]: every set field replaces the base value,
     * unset fields fall back to [base]. An invalid endpoint or otel key and a non-finite
     * sample rate also fall back to [base]; the per-context cells are overlaid on the
     * base ones.
     */
    fun mergedOver(base: TelemetryConfiguration): TelemetryConfiguration {
        // An unset mode keeps base.mode. A stored string that TelemetryMode.from maps to null also
        // keeps base.mode.
        val mode = mode ?: base.mode
        // A stored endpoint that validEndpoint rejects becomes null here, so base.endpoint is kept
        // instead of being cleared.
        val endpoint = endpoint?.let { TelemetryConfiguration.validEndpoint(it) } ?: base.endpoint
        val otelKey = otelKey
            ?.takeIf { TelemetryConfiguration.isValidHeaderValue(it) }
            ?: base.otelKey
        // Set headers replace base.headers as a whole rather than merging. A stored string whose
        // entries were all dropped gives an empty map, which clears the base headers.
        val headers = headers ?: base.headers
        // isFinite must run before coerceIn, because coerceIn lets NaN through. For example, 1.5
        // becomes 1.0, -0.2 becomes 0.0, and NaN keeps the base rate.
        val tracesSampleRate = tracesSampleRate?.takeIf { it.isFinite() }?.coerceIn(0.0, 1.0)
            ?: base.tracesSampleRate
        val logsMinSeverity = logsMinSeverity ?: base.logsMinSeverity
        val crashReporting = crashReporting ?: base.crashReporting
        // copy keeps every base field not named here.
        return base.copy(
            mode = mode,
            endpoint = endpoint,
            otelKey = otelKey,
            headers = headers,
            tracesSampleRate = tracesSampleRate,
            logsMinSeverity = logsMinSeverity,
            crashReporting = crashReporting,
            tracing = base.tracing.overlaidWith(tracing),
            crashDetection = base.crashDetection.overlaidWith(crashDetection)
        )
    }

    companion object {
        /**
         * Reads the debug overrides left in the SDK's preference store. Returns an empty
         * override unless [context] belongs to a debuggable app. Unparseable sample rates
         * and unknown severities are dropped silently.
         */
        fun fromContext(context: Context?): TelemetryDebugOverride {
            // A null context counts as non-debuggable.
            val debuggable = context != null &&
                    (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            // Non-debuggable apps never read the preference store, so stored overrides have no
            // effect there.
            if (!debuggable) return TelemetryDebugOverride()

            val mode = TelemetryDebugPreferences.debugMode(context)?.let(TelemetryMode::from)
            val endpoint = TelemetryDebugPreferences.debugEndpoint(context)
            val otelKey = TelemetryDebugPreferences.debugOtelKey(context)
            val headers = TelemetryDebugPreferences.debugHeaders(context)?.let(::parseHeaders)
            // For example, " 0.25" becomes 0.25, while "abc" becomes null and keeps the base rate.
            val tracesSampleRate = TelemetryDebugPreferences.debugTracesSampleRate(context)
                ?.trim()
                ?.toDoubleOrNull()
            // The name is trimmed and lowercased before lookup, so any casing matches a lowercase
            // key. Unknown names become null.
            val logsMinSeverity = TelemetryDebugPreferences.debugLogsMinSeverity(context)
                ?.trim()
                ?.lowercase()
                ?.let(TelemetryConfiguration.SEVERITIES::get)
            val crashReporting = TelemetryDebugPreferences.debugCrashReporting(context)
            val tracing = TelemetryDebugPreferences.debugTracingCells(context)
            val crashDetection = TelemetryDebugPreferences.debugCrashDetectionCells(context)

            return TelemetryDebugOverride(
                mode = mode,
                endpoint = endpoint,
                otelKey = otelKey,
                headers = headers,
                tracesSampleRate = tracesSampleRate,
                logsMinSeverity = logsMinSeverity,
                crashReporting = crashReporting,
                tracing = tracing,
                crashDetection = crashDetection
            )
        }

        /**
         * Parses `name: value` entries separated by newlines or `;`. Blank entries,
         * entries without a name, denylisted names and entries that fail the header
         * name/value checks are dropped.
         */
        private fun parseHeaders(raw: String): Map<String, String> = buildMap {
            // Both separators are accepted, so "a: 1;b: 2" yields two entries and a value can
            // never contain ';'.
            for (line in raw.splitToSequence('\n', ';')) {
                if (line.isBlank()) continue
                val separator = line.indexOf(':')
                // -1 means there is no colon and 0 means an empty name; both are skipped.
                if (separator <= 0) continue
                val name = line.substring(0, separator).trim()
                // Only the first colon separates, so "x: a:b" gives the value "a:b".
                val value = line.substring(separator + 1).trim()
                if (name.lowercase() in TelemetryConfiguration.HEADER_DENYLIST) continue
                if (!TelemetryConfiguration.isValidHeaderName(name)) continue
                if (!TelemetryConfiguration.isValidHeaderValue(value)) continue
                // A repeated name overwrites the earlier value. Keys are case-sensitive, so "X"
                // and "x" are both kept.
                put(name, value)
            }
        }
    }
}
