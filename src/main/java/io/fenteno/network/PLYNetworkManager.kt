/*
 * Keeps one shared map of HTTP call durations by key, with every access locked on that map.
 * startRecording clears the map and sets the flag, and stopRecording logs the map, clears the flag
 * and returns it.
 */
package io.fenteno.network

import io.fenteno.internal.contracts.PortHolder

internal object PLYNetworkManager {
    private val callDurations: HashMap<String, Long> = HashMap()
    internal var recordHttpCall: Boolean = true

    fun startRecording() {
        synchronized(callDurations) {
            callDurations.clear()
            recordHttpCall = true
        }
    }

    fun stopRecording(): HashMap<String, Long> {
        synchronized(callDurations) {
            PortHolder.loggerPort.internalLog("Network call duration")
            PortHolder.loggerPort.internalLog(callDurations.toString())
            recordHttpCall = false
            // This returns the live map rather than a copy, so later record calls still change it.
            return callDurations
        }
    }

    fun record(key: String, time: Long) {
        synchronized(callDurations) {
            callDurations[key] = time
        }
    }
}
