package io.fenteno.telemetry

import kotlinx.serialization.json.JsonObject

/**
 * Encodes [json] and enqueues it on [batcher] for [signal] / [family].
 * [onDurablyEnqueued], if any, runs only when [TelemetryBatcher.enqueue]
 * returns `true`.
 */
internal suspend fun TelemetryController.enqueueAsync(
    batcher: TelemetryBatcher,
    signal: TelemetrySignal,
    json: JsonObject,
    family: SignalFamily,
    onDurablyEnqueued: (() -> Unit)?,
) {
    // Encoding happens before the batcher sees the signal. A false return skips the callback
    // entirely.
    if (batcher.enqueue(signal, encode(json), family)) {
        onDurablyEnqueued?.invoke()
    }
}
