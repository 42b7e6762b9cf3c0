package io.fenteno

import android.app.Application
import android.os.Looper
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYRunningMode
import io.fenteno.managers.PLYEventManager
import io.fenteno.models.PLYError
import io.fenteno.stubs.FentenoBackendStandIn
import io.fenteno.stubs.GoogleStore
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What the tests share: the host (the application, its process lifecycle and main looper), the
 * stand-in backend, and an SDK built and started through its public API as an app would.
 */
object FentenoTestKit {
    const val API_KEY = "fenteno-test-key"

    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Runs the main looper until [condition] holds or [timeoutMs] passes; returns the condition.
     * The paused looper's clock is moved on with real time, so `delay`s on the main thread (the
     * SDK's scopes) elapse as they would on a device.
     */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last))
            last = now
            if (condition()) return true
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return condition()
    }

    /**
     * Waits, up to [timeoutMs], until no other thread has run the SDK's code for 100 ms. A test's
     * tear-down calls it last: Robolectric empties the queued preference writes between tests,
     * and a write of this test's background work caught by that would hold every later write.
     */
    fun settle(timeoutMs: Long = 5_000) {
        val end = System.currentTimeMillis() + timeoutMs
        var quietPolls = 0
        while (quietPolls < 5 && System.currentTimeMillis() < end) {
            val busy = Thread.getAllStackTraces().any { (thread, stack) ->
                thread != Thread.currentThread() &&
                    stack.any { it.className.startsWith("io.fenteno.") && !it.className.startsWith("io.fenteno.stubs.") }
            }
            quietPolls = if (busy) 0 else quietPolls + 1
            Thread.sleep(20)
        }
    }

    /**
     * Builds the SDK against [backend] with [apiKey] and [configure]'s extra builder calls, starts
     * it, and waits for the start callback: null when the start succeeded.
     */
    fun start(
        backend: FentenoBackendStandIn,
        apiKey: String = API_KEY,
        store: GoogleStore? = GoogleStore(),
        configure: Fenteno.Builder.() -> Unit = {},
    ): PLYError? {
        // Robolectric empties the main looper between tests, so a coroutine of an earlier test
        // waiting in a delay there never resumes: the event channels' periodic tasks are stopped,
        // and the SDK starts them again with its next event.
        PLYEventManager.channels.forEach { it.periodicTaskJob?.cancel(); it.periodicTaskJob = null }
        Fenteno.Builder(app)
            .apiKey(apiKey)
            .apply { if (store != null) stores(listOf(store)) }
            .runningMode(PLYRunningMode.Full)
            .proxy(backend.baseUrl)
            .apply(configure)
            .build()
        var finished = false
        var error: PLYError? = null
        Fenteno.start { error = it; finished = true }
        check(idleUntil { finished }) { "The start callback was not called" }
        return error
    }
}
