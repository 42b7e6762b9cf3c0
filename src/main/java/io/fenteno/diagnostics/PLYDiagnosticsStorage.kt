/*
 * Stores one debug-mode flag in the app's private shared preferences. When the context is null,
 * reads return false and writes do nothing.
 */
package io.fenteno.diagnostics

import android.content.Context
import android.content.SharedPreferences

import androidx.annotation.RestrictTo
import androidx.core.content.edit

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class PLYDiagnosticsStorage(private val context: Context?) {

    companion object {
        const val KEY_DEBUG_MODE_ENABLED = "ply_debug_mode_enabled"
        private const val PREFERENCES_NAME = "io.fenteno.sessions.preferences"
    }

    /**
     * The preferences are looked up again on every access rather than cached, so the getter and
     * the setter both go to the same named file.
     */
    private val preferences: SharedPreferences? get() = context?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun getDebugModeEnabled(): Boolean {
        return preferences?.getBoolean(KEY_DEBUG_MODE_ENABLED, false) ?: false
    }

    fun setDebugModeEnabled(value: Boolean) {
        preferences?.edit {
            putBoolean(KEY_DEBUG_MODE_ENABLED, value)
        }
    }

}
