/*
 * Decides whether tracing and crash detection run. The checks go in a fixed order. A DISABLED wire
 * mode or an OFF toggle turns everything off. An ON toggle or debug mode turns both families on.
 * Otherwise each family uses its matrix cell for the environment's context. Without a cell,
 * tracing falls back to the legacy mode rule and crash detection falls back to crashReporting.
 */
package io.fenteno.telemetry

internal object TelemetryGate {
    private val BOTH_ON = TelemetryActivation(tracing = true, crashDetection = true)

    fun resolve(
        wireMode: TelemetryMode,
        mode: TelemetryMode,
        environment: BuildEnvironment,
        toggle: TelemetryToggleState,
        debugModeEnabled: Boolean,
        tracing: TelemetryFamilyMatrix = TelemetryFamilyMatrix.EMPTY,
        crashDetection: TelemetryFamilyMatrix = TelemetryFamilyMatrix.EMPTY,
        crashReporting: Boolean = false,
    ): TelemetryActivation {
        // Checked before the toggle, so a DISABLED wire mode overrides a user toggle of ON.
        if (wireMode == TelemetryMode.DISABLED) return TelemetryActivation.OFF
        if (toggle == TelemetryToggleState.OFF) return TelemetryActivation.OFF
        if (toggle == TelemetryToggleState.ON) return BOTH_ON
        if (debugModeEnabled) return BOTH_ON

        val context = environment.telemetryContext()
        val legacy = legacyModeAllows(mode, environment)
        // With mode LOCAL on play, the context is production and legacy is false, so tracing stays
        // off unless the matrix has production=true.
        return TelemetryActivation(
            tracing = tracing.cell(context) ?: legacy,
            // Without an explicit cell, crash detection follows crashReporting.
            crashDetection = crashDetection.cell(context) ?: crashReporting,
        )
    }

    private fun legacyModeAllows(mode: TelemetryMode, environment: BuildEnvironment): Boolean = when (mode) {
        TelemetryMode.ENABLED -> true
        // LOCAL allows only the two BuildEnvironment values that telemetryContext maps to
        // development.
        TelemetryMode.LOCAL -> environment == BuildEnvironment.emulator || environment == BuildEnvironment.localDev
        TelemetryMode.TESTFLIGHT -> environment.isPreProduction
        // CLIENT_DEFERRED stays off unless the toggle or debug mode enables telemetry.
        TelemetryMode.CLIENT_DEFERRED,
        TelemetryMode.DISABLED,
        TelemetryMode.UNSET,
        -> false
    }
}
