package io.fenteno.deeplink

import android.net.Uri
import io.fenteno.FentenoTestKit
import io.fenteno.deeplink.DeeplinkTestKit.nextStarted
import io.fenteno.deeplink.DeeplinkTestKit.presentation
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYWebRedemptionListener
import io.fenteno.models.PLYWebRedemptionResult
import io.fenteno.stubs.FentenoBackendStandIn
import io.fenteno.views.flows.PLYFlowActivity
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeeplinkBranchesTest {
    private var backend: FentenoBackendStandIn? = null
    private val results = mutableListOf<PLYWebRedemptionResult>()
    private val listener = object : PLYWebRedemptionListener {
        override fun onRedemptionCompleted(result: PLYWebRedemptionResult) { results += result }
    }

    @After
    fun tearDown() {
        Fenteno.close()
        backend?.close()
        FentenoTestKit.settle()
    }

    private fun standIn() = FentenoBackendStandIn().start().also { backend = it }

    /**
     * The builder deeplink survives a failed start and opens after a later successful start, while
     * a builder redemption fails without calling the backend.
     */
    @Test
    fun aBuilderDeeplinkWaitsThroughAFailedConfigureWhileABuilderRedemptionIsAbandoned() {
        val backend = standIn()
        // One 500 on the configuration call makes this first start return a non-null error.
        backend.failNext("GET /configuration", 1, 500, "SERVER_ERROR")
        assertNotNull(FentenoTestKit.start(backend) { handleDeeplink(Uri.parse("myapp://ply/placements/onboarding")) })
        assertNull(nextStarted(500))

        // The configuration is asked again once the request limitation's window has passed.
        FentenoTestKit.idleUntil(1_100) { false }
        // error starts as a sentinel string, so a null error meaning success can be told apart
        // from no callback yet.
        var error: Any? = "not called"
        Fenteno.start { error = it }
        assertTrue(FentenoTestKit.idleUntil { error != "not called" })
        assertNull(error)
        // The deeplink given to the failed start opens now.
        assertEquals("onboarding_paywall", nextStarted()?.presentation?.screenId)

        Fenteno.close()
        // Waits out the limitation window again before the second failing start.
        FentenoTestKit.idleUntil(1_100) { false }
        backend.failNext("GET /configuration", 1, 500, "SERVER_ERROR")
        assertNotNull(FentenoTestKit.start(backend) {
            webRedemptionListener(true, listener)
            handleDeeplink(Uri.parse("fenteno://ply/redeem/WEB-PREMIUM-1"))
        })
        // The redemption ends as a Failure, and no POST /redemptions was ever recorded.
        assertTrue(FentenoTestKit.idleUntil { results.isNotEmpty() })
        assertTrue(results.single() is PLYWebRedemptionResult.Failure)
        assertTrue(backend.requests.none { it == "POST /redemptions" })
    }

    @Test
    fun aRedemptionIsRetriedOnCannotRegisterUserAtMostThreeTimes() {
        val backend = standIn()
        assertNull(FentenoTestKit.start(backend) { webRedemptionListener(true, listener) })

        // Three failures use up the attempts: three posts are made, then the listener gets a
        // Failure with the backend's code.
        backend.failNext("POST /redemptions", 3, 400, "CANNOT_REGISTER_USER")
        Fenteno.handleDeeplink(Uri.parse("fenteno://ply/redeem/WEB-PREMIUM-1"))
        assertTrue(FentenoTestKit.idleUntil { results.isNotEmpty() })
        assertEquals("CANNOT_REGISTER_USER", (results[0] as PLYWebRedemptionResult.Failure).code)
        assertEquals(3, backend.requests.count { it == "POST /redemptions" })

        // With two failures the third attempt succeeds, so the total reaches 3 + 3 = 6 posts.
        backend.failNext("POST /redemptions", 2, 400, "CANNOT_REGISTER_USER")
        Fenteno.handleDeeplink(Uri.parse("fenteno://ply/redeem/WEB-PREMIUM-1"))
        assertTrue(FentenoTestKit.idleUntil { results.size == 2 })
        assertTrue(results[1] is PLYWebRedemptionResult.Success)
        assertEquals(6, backend.requests.count { it == "POST /redemptions" })
    }

    /**
     * The level_up campaign with [caps] added opens its screen on a first level_completed, which
     * is shown; after [wait] ms the next level_completed opens nothing.
     */
    private fun assertCampaignCappedAfterOneDisplay(caps: JsonObject, wait: Long = 0) {
        // The start date lies in the past, so the campaign is active; the cap's keys are merged
        // into it and it replaces the whole campaigns list.
        val campaign = buildJsonObject {
            put("public_id", "level_up")
            put("start_date", "2024-01-01T00:00:00.000Z")
            caps.forEach { (key, value) -> put(key, value) }
        }
        val backend = DeeplinkTestKit.backendWith(mapOf("campaigns" to JsonArray(listOf(campaign)))).also { backend = it }
        assertNull(FentenoTestKit.start(backend))
        Fenteno.clearBuiltInAttributes()

        Fenteno.emit("level_completed")
        val intent = nextStarted()
        assertEquals(caps.toString(), "level_up_screen", intent?.presentation?.screenId)
        // Launching the intent shows the screen, which is the display the caps count.
        Robolectric.buildActivity(PLYFlowActivity::class.java, intent).setup()
        assertTrue(FentenoTestKit.idleUntil { backend.requests.isNotEmpty() })
        // Waits 300 ms more than wait, so with the exposure window the 1 s window has passed
        // before the second emit.
        FentenoTestKit.idleUntil(wait + 300) { false }

        Fenteno.emit("level_completed")
        // The cap JSON is the failure message, so a failure names the cap under test.
        assertNull(caps.toString(), nextStarted(1_000))
        Fenteno.close()
        backend.close()
    }

    /**
     * For example cap("impression_cap", "displays", 1) builds {"impression_cap": {"unit":
     * "displays", "value": 1}}.
     */
    private fun cap(name: String, unit: String, value: Int) =
        buildJsonObject { put(name, buildJsonObject { put("unit", unit); put("value", value) }) }

    @Test
    fun aCampaignStopsOpeningOnceACapIsReached() {
        assertCampaignCappedAfterOneDisplay(cap("impression_cap", "displays", 1))
        assertCampaignCappedAfterOneDisplay(cap("frequency_cap", "seconds", 3600))
        // A 1 s exposure window is given 1.1 s of waiting, so the second emit falls outside it.
        assertCampaignCappedAfterOneDisplay(cap("exposure_window", "seconds", 1), wait = 1_100)
    }

    @Test
    fun aCampaignOutsideItsDatesDoesNotOpen() {
        // The end date already lies in the past, so the trigger opens nothing.
        val ended = buildJsonObject {
            put("public_id", "level_up")
            put("start_date", "2024-01-01T00:00:00.000Z")
            put("end_date", "2024-12-31T23:59:59.999Z")
        }
        val backend = DeeplinkTestKit.backendWith(mapOf("campaigns" to JsonArray(listOf(ended)))).also { backend = it }
        assertNull(FentenoTestKit.start(backend))
        Fenteno.emit("level_completed")
        assertNull(nextStarted(1_000))
    }
}
