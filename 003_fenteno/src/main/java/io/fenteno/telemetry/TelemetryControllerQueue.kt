package io.fenteno.telemetry

/**
 * Adapter from [TelemetryController.isFamilyAllowed] to a
 * `(SignalFamily) -> Boolean` gate, so each check reads the
 * controller's current state.
 */
internal class TelemetryControllerQueue(
    private val receiver: TelemetryController,
) : (SignalFamily) -> Boolean {
    /**
     * Nothing is cached here, so a family disallowed later is refused on its next check.
     */
    override fun invoke(family: SignalFamily): Boolean = receiver.isFamilyAllowed(family)
}
