package io.fenteno.telemetry

import java.util.UUID

// Session id source for a controller built without one: one random id per process.
internal object DefaultSessionIdProvider : () -> String {
    /**
     * Drawn once on first use and kept for the life of the process, so every signal of one run
     * carries the same session.id and a crash persisted in this run names it.
     */
    private val sessionId: String by lazy { UUID.randomUUID().toString() }

    override fun invoke(): String = sessionId
}
