package io.fenteno.network

import io.fenteno.internal.contracts.PortHolder

internal object PLYNetworkManager {
    private val map: HashMap<String, Long> = HashMap()
    internal var recordHttpCall: Boolean = true

    fun startRecording() {
        synchronized(map) {
            map.clear()
            recordHttpCall = true
        }
    }

    fun stopRecording(): HashMap<String, Long> {
        synchronized(map) {
            PortHolder.loggerPort.internalLog("Network call duration")
            PortHolder.loggerPort.internalLog(map.toString())
            recordHttpCall = false
            // Returns the live map, not a copy, so a later startRecording also clears what the
            // caller holds.
            return map
        }
    }

    fun record(key: String, time: Long) {
        synchronized(map) {
            // A repeated key overwrites the earlier duration.
            map[key] = time
        }
    }
}
