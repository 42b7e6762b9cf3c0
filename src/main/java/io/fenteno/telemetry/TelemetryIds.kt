package io.fenteno.telemetry

import kotlin.random.Random

/**
 * Random id generation: 16-byte trace ids and 8-byte span ids, hex encoded.
 * Backed by [Random.Default].
 */
internal object TelemetryIds {
    fun newTraceId(): String = Random.nextBytes(16).hex()
    fun newSpanId(): String = Random.nextBytes(8).hex()

    /**
     * Masking with 0xff maps negative bytes to 0..255, and padding keeps each byte two chars wide,
     * so 8 bytes always give 16 hex chars.
     */
    private fun ByteArray.hex(): String = buildString(size * 2) {
        this@hex.forEach { byte ->
            val value = byte.toInt() and 0xff
            append(value.toString(16).padStart(2, '0'))
        }
    }
}
