package io.fenteno.ext

/**
 * Receives the SDK's events (not the app's custom events) on the main thread, as they happen.
 * Set it with [Fenteno.eventListener].
 */
interface EventListener {
    fun onEvent(event: PLYEvent)
}
