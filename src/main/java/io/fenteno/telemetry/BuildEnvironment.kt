package io.fenteno.telemetry

import androidx.annotation.RestrictTo

/**
 * The build flavor of the host app, used to tag telemetry.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal enum class BuildEnvironment {
    emulator,
    localDev,
    sideloaded,
    /**
     * Also set for other recognised store installers, not only Google Play.
     */
    play,
    /** Could not be classified. */
    unknown;

    /** Whether this flavor is pre-production (emulator or local debug build). */
    val isPreProduction: Boolean
        get() = this == emulator || this == localDev
}
