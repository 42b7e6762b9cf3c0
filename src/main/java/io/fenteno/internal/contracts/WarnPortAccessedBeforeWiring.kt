package io.fenteno.internal.contracts

import android.util.Log

/**
 * Tells, on logcat, that [member] of a port was used before the SDK wired the real port, so the
 * call got the no-op fallback.
 */
internal fun warnPortAccessedBeforeWiring(member: String) {
    Log.w("Fenteno", "$member was used before the SDK was started; a fallback was used.")
}
