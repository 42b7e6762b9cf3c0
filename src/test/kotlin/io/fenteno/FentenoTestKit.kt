package io.fenteno

import android.app.Application
import android.os.Looper
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYRunningMode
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

    /** Runs the main looper until [condition] holds or [timeoutMs] passes; returns the condition. */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return condition()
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
