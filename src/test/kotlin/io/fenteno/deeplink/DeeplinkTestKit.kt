package io.fenteno.deeplink

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ProcessLifecycleOwner
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import io.fenteno.FentenoTestKit
import io.fenteno.FentenoTestKit.app
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.stubs.FentenoBackendStandIn
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.robolectric.Shadows.shadowOf

/** What the deeplink, campaign, redemption and web-checkout tests share. */
internal object DeeplinkTestKit {
    private val dataFile = File(System.getProperty("user.dir"), "stubs/backend-data.json")

    /**
     * Starts the process lifecycle on this test's application, as the lifecycle-process AAR's
     * startup provider does when an app's process starts (Robolectric runs no manifest provider,
     * and androidx.startup initializes once per JVM): `ProcessLifecycleOwner` then sees the
     * activities the test builds, and the SDK knows whether the app is visible. The owner outlives
     * the test's process, so its activity counts are first set back to a new process's.
     */
    fun startProcessLifecycle() {
        val owner = ProcessLifecycleOwner.get()
        fun field(name: String) = ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }
        listOf("startedCounter", "resumedCounter").forEach { field(it).setInt(owner, 0) }
        listOf("pauseSent", "stopSent").forEach { field(it).setBoolean(owner, true) }
        ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, app)
    }

    /** Waits for the SDK to start an activity and returns its intent, or null when none started in time. */
    fun nextStarted(timeoutMs: Long = 10_000): Intent? {
        var started: Intent? = null
        FentenoTestKit.idleUntil(timeoutMs) { started = shadowOf(app).nextStartedActivity; started != null }
        return started
    }

    /** The presentation a PLYFlowActivity intent shows. */
    @Suppress("DEPRECATION")
    val Intent.presentation: PLYPresentationBase.Loaded?
        get() = getParcelableExtra("io.fenteno.extra.PRESENTATION")

    /**
     * A stand-in backend answering from the data file with its configuration's [changes] applied
     * (top-level configuration keys replaced).
     */
    fun backendWith(changes: Map<String, JsonElement>): FentenoBackendStandIn {
        val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
        val configuration = JsonObject(data.getValue("configuration").jsonObject + changes)
        val file = File.createTempFile("backend-data", ".json").apply { deleteOnExit() }
        file.writeText(JsonObject(data + ("configuration" to configuration)).toString())
        return FentenoBackendStandIn(file).start()
    }

    /** The view under [root] showing [text], if any. */
    fun findText(root: View, text: String): View? = when {
        root is TextView && root.text.toString().contains(text) -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findText(root.getChildAt(it), text) }
        else -> null
    }

    /** The text a QR code [bitmap] encodes. */
    fun decodeQr(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }
}
