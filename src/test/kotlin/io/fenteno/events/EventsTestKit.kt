package io.fenteno.events

import android.os.Looper
import io.fenteno.managers.PLYEventManager
import io.fenteno.network.NetworkLimitationInterceptor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * What the event tests share. The SDK's periodic batch tasks wait on the main looper's clock, while
 * an event is made and a high-priority batch sent on background threads in real time: the tests
 * hold the looper clock still to keep the periodic tasks waiting, or move it on fast to skip
 * their intervals.
 */
internal object EventsTestKit {

    /** Runs what is due on the main looper, without moving its clock, until [condition] holds. */
    fun idleStill(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(10)
        }
        return condition()
    }

    /**
     * Moves the main looper's clock on by [stepMs] every 20 ms of real time until [condition]
     * holds: batch intervals and jitter pass fast, network calls take their real time.
     */
    fun fastForward(timeoutMs: Long = 15_000, stepMs: Long = 250, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    /**
     * What the process keeps in memory is lost as when it stops: the channels' queues (their
     * stored copies stay), their periodic tasks, the per-process send counts and the last
     * rate-limited request.
     */
    fun forgetProcessState() {
        PLYEventManager.channels.forEach { channel ->
            channel.periodicTaskJob?.cancel()
            channel.periodicTaskJob = null
            channel.storage.eventsQueue.clear()
            channel.storage.eventsLoaded = false
        }
        synchronized(PLYEventManager.eventsTriggered) { PLYEventManager.eventsTriggered.clear() }
        NetworkLimitationInterceptor.lastRequest = null
    }

    /** The names of [events] as the stand-in received them. */
    fun names(events: List<JsonObject>): List<String> = events.map { it.getValue("name").jsonPrimitive.content }
}
