/*
 * Keeps two kinds of settings in one private SharedPreferences file: a persisted on-device
 * telemetry switch with three states, and a set of optional debug overrides. Every reader opens
 * the file through the given context, so a null context yields UNSET, null or an empty map instead
 * of failing. String entries come back raw; TelemetryDebugOverride.fromContext parses and checks
 * them, and it reads them only for debuggable apps. Boolean entries are checked with contains
 * before getBoolean, so an absent key stays distinct from a stored false.
 */
package io.fenteno.telemetry

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.RestrictTo

/**
 * SharedPreferences access for the on-device telemetry toggle and the debug-only
 * `ply_telemetry_debug_*` overrides, stored in `io.fenteno.preferences`.
 * Every debug entry is optional: an absent entry resolves to `null` (no override).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal object TelemetryDebugPreferences {
    private const val PREFERENCES_NAME = "io.fenteno.preferences"
    private const val KEY_CLIENT_ENABLED = "ply_telemetry_client_enabled"

    // Debug-menu overrides read by TelemetryDebugOverride.
    private const val KEY_DEBUG_MODE = "ply_telemetry_debug_mode"
    private const val KEY_DEBUG_ENDPOINT = "ply_telemetry_debug_endpoint"
    private const val KEY_DEBUG_OTEL_KEY = "ply_telemetry_debug_otel_key"
    private const val KEY_DEBUG_HEADERS = "ply_telemetry_debug_headers"
    private const val KEY_DEBUG_TRACES_SAMPLE_RATE = "ply_telemetry_debug_traces_sample_rate"
    private const val KEY_DEBUG_LOGS_MIN_SEVERITY = "ply_telemetry_debug_logs_min_severity"
    private const val KEY_DEBUG_CRASH_REPORTING = "ply_telemetry_debug_crash_reporting"
    /**
     * Per-context keys are this prefix plus the TelemetryContext constant name, so renaming a
     * constant makes any value stored under the old name be ignored.
     */
    private const val PREFIX_DEBUG_TRACING = "ply_telemetry_debug_tracing_"
    private const val PREFIX_DEBUG_CRASH_DETECTION = "ply_telemetry_debug_crash_detection_"

    fun clientToggleState(context: Context?): TelemetryToggleState {
        if (context == null) return TelemetryToggleState.UNSET
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // A missing key means UNSET, which keeps "never set" apart from an explicit OFF; the false
        // default below is therefore never used for a missing key.
        if (!preferences.contains(KEY_CLIENT_ENABLED)) return TelemetryToggleState.UNSET
        return if (preferences.getBoolean(KEY_CLIENT_ENABLED, false)) TelemetryToggleState.ON
        else TelemetryToggleState.OFF
    }

    /**
     * Persists the on-device switch. UNSET is ignored: the stored value, if any, is left
     * unchanged.
     */
    fun setClientToggleState(context: Context?, state: TelemetryToggleState) {
        if (state == TelemetryToggleState.UNSET || context == null) return
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // apply() writes to disk in the background, but reads through the same preferences see the
        // new value at once.
        preferences.edit().putBoolean(KEY_CLIENT_ENABLED, state == TelemetryToggleState.ON).apply()
    }

    fun debugMode(context: Context?): String? =
        preferences(context)?.getString(KEY_DEBUG_MODE, null)

    fun debugEndpoint(context: Context?): String? =
        preferences(context)?.getString(KEY_DEBUG_ENDPOINT, null)

    fun debugOtelKey(context: Context?): String? =
        preferences(context)?.getString(KEY_DEBUG_OTEL_KEY, null)

    fun debugHeaders(context: Context?): String? =
        preferences(context)?.getString(KEY_DEBUG_HEADERS, null)

    fun debugTracesSampleRate(context: Context?): String? =
        preferences(context)?.getString(KEY_DEBUG_TRACES_SAMPLE_RATE, null)

    fun debugLogsMinSeverity(context: Context?): String? =
        preferences(context)?.getString(KEY_DEBUG_LOGS_MIN_SEVERITY, null)

    fun debugCrashReporting(context: Context?): Boolean? =
        boolOrNull(context, KEY_DEBUG_CRASH_REPORTING)

    fun debugTracingCells(context: Context?): Map<TelemetryContext, Boolean> =
        familyCells(context, PREFIX_DEBUG_TRACING)

    fun debugCrashDetectionCells(context: Context?): Map<TelemetryContext, Boolean> =
        familyCells(context, PREFIX_DEBUG_CRASH_DETECTION)

    // One optional boolean per TelemetryContext, keyed by prefix + enum name.
    private fun familyCells(
        context: Context?,
        prefix: String
    ): Map<TelemetryContext, Boolean> = buildMap {
        // Only contexts with a stored entry are put, so a context with no entry is left out of the
        // map.
        for (c in TelemetryContext.entries) {
            boolOrNull(context, prefix + c.name)?.let { put(c, it) }
        }
    }

    private fun boolOrNull(context: Context?, key: String): Boolean? {
        val preferences = preferences(context) ?: return null
        // Without this check getBoolean would turn an absent key into false, which would override
        // the base value.
        if (!preferences.contains(key)) return null
        return preferences.getBoolean(key, false)
    }

    private fun preferences(context: Context?): SharedPreferences? =
        context?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
}
