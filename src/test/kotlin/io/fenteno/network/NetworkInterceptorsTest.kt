package io.fenteno.network

import io.fenteno.FentenoTestKit
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYDataProcessingPurpose
import io.fenteno.ext.PLYEvent
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.stubs.FentenoBackendStandIn
import java.util.Locale
import kotlinx.coroutines.runBlocking
import okhttp3.Headers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules of the clients' interceptors: the headers they add, the privacy rule, the limiter. */
@RunWith(RobolectricTestRunner::class)
class NetworkInterceptorsTest {
    private val backend = FentenoBackendStandIn().start()

    @Before
    fun setUp() {
        assertNull(FentenoTestKit.start(backend))
    }

    @After
    fun tearDown() {
        Fenteno.revokeDataProcessingConsent(emptySet())
        Fenteno.userLogout()
        // Restores the locale the header test changes, so later tests send their default
        // Accept-Language.
        PLYManager.setLocale(Locale.getDefault())
        Fenteno.close()
        backend.close()
        FentenoTestKit.settle()
    }

    /** The headers of the last request received whose "METHOD /path" ends with [suffix]. */
    private fun headersOf(suffix: String): Headers =
        backend.requestHeaders[backend.requests.indexOfLast { it.endsWith(suffix) }]

    @Test
    fun everyCallGetsTheCommonHeadersAndAnEventBatchTheDeviceAndBatchHeaders() {
        // The configuration fetch made during start carries no device id, unlike the event batch
        // checked further down.
        val configuration = headersOf("/configuration")
        assertEquals(FentenoTestKit.API_KEY, configuration["X-API-KEY"])
        assertEquals("4", configuration["X-API-VERSION"])
        assertEquals("6.2.0", configuration["X-SDK-VERSION"])
        assertEquals(Fenteno.anonymousUserId, configuration["X-USER-ANONYMOUS-ID"])
        // No user is logged in yet, hence 0.
        assertEquals("0", configuration["X-IS-LOGGED-IN"])
        assertEquals(FentenoTestKit.app.packageName, configuration["X-ANDROID-APP-PACKAGE-ID"])
        // Order expected: SDK version, mode, Android version, device, and finally the OkHttp
        // version.
        assertTrue(configuration["User-Agent"]!!.matches(Regex("Fenteno/6\\.2\\.0 Mode/Full .*Android/\\S+ Device/\\S+ .*okhttp/4\\.12\\.0")))
        assertNull(configuration["X-DEVICE-ID"])

        // The language: a regionalised one goes with its region, any other without.
        PLYManager.setLocale(Locale.CANADA_FRENCH)
        // A direct call after the locale change, so its headers reflect the new language.
        runBlocking { PLYManager.network { it.getPurchases() } }
        assertEquals("fr_CA", headersOf("/users/purchases")["Accept-Language"])
        // Once the telemetry is configured, each call carries its span's trace context.
        assertTrue(headersOf("/users/purchases")["traceparent"]!!.matches(Regex("00-[0-9a-f]{32}-[0-9a-f]{16}-0[01]")))
        // fr_FR goes as plain fr, while fr_CA above kept its region.
        PLYManager.setLocale(Locale.FRANCE)
        runBlocking { PLYManager.network { it.getPurchases() } }
        assertEquals("fr", headersOf("/users/purchases")["Accept-Language"])

        val event = PLYEvent.Custom("level_completed", mapOf("level" to 3)).toEventDto()
        val sent = runBlocking {
            // Calls sendBatch directly, outside the periodic task, with retry count 2, backlog 5
            // and interval 3 s; the header check below maps each one back.
            PLYManager.network { PLYEventManager.customChannel.sendBatch(listOf(event), 2, 5, 3, event.properties.eventCreatedAt) }
        }
        assertEquals(200, sent.code())
        val batch = headersOf("/custom_events")
        // The batch call carries the device id that the configuration call above lacked.
        assertEquals(PLYManager.storage.getDeviceId(), batch["X-DEVICE-ID"])
        assertEquals(FentenoTestKit.API_KEY, batch["X-API-KEY"])
        assertEquals(listOf("1", "2", "5", "3"), listOf("X-EVENTS-BATCH-SIZE", "X-EVENTS-BATCH-RETRY-COUNT", "X-EVENTS-BACKLOG-SIZE",
            "X-EVENTS-BATCH-CURRENT-INTERVAL-IN-SECONDS").map { batch[it] })
        assertEquals(event.properties.eventCreatedAt, batch["X-EVENTS-BACKLOG-OLDEST-EVENT-GENERATED-AT"])
        // The id is read from the JSON text with its quotes trimmed.
        assertEquals(event.id, backend.customEvents.last()["id"]!!.toString().trim('"'))
    }

    @Test
    fun aRefusedIdentificationWithholdsTheVendorIdFromRestrictedCallsOnly() {
        var loggedIn: Boolean? = null
        // The space in the login id shows up as + in the header below.
        Fenteno.userLogin("user 42") { loggedIn = it }
        assertTrue(FentenoTestKit.idleUntil { loggedIn != null })
        // Forced, so the limiter lets it through even though start already fetched the
        // configuration.
        runBlocking { PLYManager.network { it.getConfiguration(force = true) } }
        assertEquals("user+42", headersOf("/configuration")["X-USER-VENDOR-ID"])

        // Refuses only identified analytics.
        Fenteno.revokeDataProcessingConsent(setOf(PLYDataProcessingPurpose.IDENTIFIED_ANALYTICS))
        runBlocking {
            PLYManager.network { it.getConfiguration(force = true) }
            PLYManager.network { it.getPurchases() }
        }

        // Configuration is restricted: the vendor id is withheld, but the logged-in and
        // do-not-track flags still go.
        val restricted = headersOf("/configuration")
        assertNull(restricted["X-USER-VENDOR-ID"])
        assertEquals("1", restricted["X-IS-LOGGED-IN"])
        assertEquals("1", restricted["X-PRIVACY-DO-NOT-TRACK-USER-VENDOR-ID"])
        assertEquals(Fenteno.anonymousUserId, restricted["X-USER-ANONYMOUS-ID"])
        // Purchases are not restricted: the vendor id still goes, next to the do-not-track flag.
        val purchases = headersOf("/users/purchases")
        assertEquals("user+42", purchases["X-USER-VENDOR-ID"])
        assertEquals("1", purchases["X-PRIVACY-DO-NOT-TRACK-USER-VENDOR-ID"])
    }

    @Test
    fun theLimiterRefusesOnlyAPlainRepeatOfTheLastLimitedCallInsideItsThreshold() {
        // Runs the calls in order and collects their statuses. Trace of the second check: call 1
        // is remembered; call 2 has a plan id, so its URL differs and replaces it; call 3 differs
        // from call 2 and passes; call 4 repeats call 3 and gets 521.
        fun codes(vararg calls: suspend (PLYApiRepository) -> retrofit2.Response<*>) =
            runBlocking { calls.map { call -> PLYManager.network { call(it) }.code() } }

        // Forced configuration fetches and calls outside the limited paths are never refused.
        assertEquals(listOf(200, 200, 200, 200), codes({ it.getConfiguration(true) }, { it.getConfiguration(true) },
            { it.getPurchases() }, { it.getPurchases() }))
        // Only the last limited URL is remembered, query included.
        assertEquals(listOf(200, 200, 200, 521), codes({ it.getPresentation("pres_onboarding") },
            { it.getPresentation("pres_onboarding", planId = "premium_yearly") }, { it.getPresentation("pres_onboarding") },
            { it.getPresentation("pres_onboarding") }))

        Thread.sleep(PLYManager.configuration.requestLimitationThreshold.toLong())
        assertEquals(listOf(200), codes({ it.getPresentation("pres_onboarding") }))
    }
}
