package io.fenteno.internal.contracts

import androidx.annotation.RestrictTo

/**
 * Names of the [android.content.SharedPreferences] XML files used by the SDK.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public object SharedPreferencesFiles {
    /**
     * Renaming this file makes sessions stored under the old name unreadable, because a new, empty
     * file is opened.
     */
    public const val SESSIONS: String = "io.fenteno.sessions.preferences"
}
