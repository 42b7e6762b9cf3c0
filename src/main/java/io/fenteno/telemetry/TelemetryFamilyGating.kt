package io.fenteno.telemetry

/**
 * Resolve the build environment to the telemetry context used for
 * per-family gating.
 */
internal fun BuildEnvironment.telemetryContext(): TelemetryContext = when (this) {
    // Unknown builds are gated as production, not development.
    BuildEnvironment.emulator, BuildEnvironment.localDev -> TelemetryContext.development
    BuildEnvironment.sideloaded, BuildEnvironment.play, BuildEnvironment.unknown -> TelemetryContext.production
}
