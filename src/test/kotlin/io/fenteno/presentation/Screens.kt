package io.fenteno.presentation

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.fenteno.FentenoTestKit
import io.fenteno.FentenoTestKit.app
import io.fenteno.ext.Fenteno
import io.fenteno.stubs.FentenoBackendStandIn
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.presentation.PLYPresentationViewController
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the screen tests share: launching the screens the SDK starts, reading and tapping them. */
object Screens {

    /**
     * Closes every SDK screen still open, this test's or an earlier one's (Robolectric keeps the
     * activities of earlier tests, and the SDK its flow of them), and waits until they are gone.
     */
    fun closeAll() {
        Fenteno.closeAllScreens()
        check(FentenoTestKit.idleUntil { PLYPresentationViewController.currentActivity == null }) { "Screens stayed open" }
    }

    /** The next activity the SDK started, or null when it started none within [timeoutMs]. */
    fun nextStarted(timeoutMs: Long = 10_000): Intent? {
        FentenoTestKit.idleUntil(timeoutMs) { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    /** Launches the flow activity the SDK started, as Android would, once its screen shows [text]. */
    fun launchFlowStep(text: String): PLYFlowActivity {
        val intent = checkNotNull(nextStarted()) { "No screen was started" }
        check(intent.component?.className == PLYFlowActivity::class.java.name) { "Started $intent" }
        val activity = Robolectric.buildActivity(PLYFlowActivity::class.java, intent).setup().get()
        check(FentenoTestKit.idleUntil { texts(activity).any { it.startsWith(text) } }) { "No \"$text\" in ${texts(activity)}" }
        return activity
    }

    /** The texts of the screen, in layout order. */
    fun texts(activity: Activity): List<String> = textViews(activity.window.decorView).map { it.text.toString() }

    private fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The text view of the screen whose text starts with [text]. */
    fun find(activity: Activity, text: String): TextView =
        textViews(activity.window.decorView).first { it.text.startsWith(text) }

    /** Taps the component showing [text] and lets the action it starts run. */
    fun tap(activity: Activity, text: String) {
        find(activity, text).performClick()
        FentenoTestKit.idleUntil(200) { false }
    }

    /** The names of the events (or custom events) the backend received, of the screen [screenId] when given. */
    fun eventNames(events: List<JsonObject>, screenId: String? = null): List<String> = events
        .filter { screenId == null || it["properties"]?.jsonObject?.get("displayed_presentation")?.jsonPrimitive?.content == screenId }
        .mapNotNull { it["name"]?.jsonPrimitive?.content }

    /** The X-IMPLEMENTED-METHODS of the last request the backend received on [path]. */
    fun implementedMethods(backend: FentenoBackendStandIn, path: String): List<String> {
        val index = backend.requests.indexOfLast { it.endsWith(path) }
        return backend.requestHeaders[index]["X-IMPLEMENTED-METHODS"].orEmpty().split(",")
    }
}
