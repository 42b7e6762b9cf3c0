package io.fenteno.core

import android.app.Activity
import io.fenteno.FentenoTestKit
import io.fenteno.FentenoTestKit.idleUntil
import io.fenteno.ext.Attribute
import io.fenteno.ext.EventListener
import io.fenteno.ext.Fenteno
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYDataProcessingPurpose
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogging
import io.fenteno.ext.PLYMessage
import io.fenteno.ext.PLYInterceptResult
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.stubs.FentenoBackendStandIn
import io.fenteno.stubs.GoogleStore
import io.fenteno.storage.userData.PLYDynamicOffering
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** One test per job of the core: start, close, logging, users, attributes, integrations, privacy, offerings, debug mode. */
@RunWith(RobolectricTestRunner::class)
class CoreJobsTest {
    private val backends = mutableListOf<FentenoBackendStandIn>()
    private val backend = standIn()

    private fun standIn(dataFile: File? = null) =
        (if (dataFile == null) FentenoBackendStandIn() else FentenoBackendStandIn(dataFile)).start().also { backends += it }

    /** Undoes what another test class may have left: a logged-in user, refused purposes, debug mode. */
    @Before
    fun setUp() {
        Fenteno.userLogout()
        // Revoking an empty set lifts earlier revocations; the consent test uses the same call to
        // give analytics back.
        Fenteno.revokeDataProcessingConsent(emptySet())
        Fenteno.isDebugMode = false
    }

    @After
    fun tearDown() {
        Fenteno.userLogout()
        Fenteno.revokeDataProcessingConsent(emptySet())
        // clearUserAttributes hands back something that must be awaited, so it goes through call
        // rather than being invoked on the test thread.
        call { Fenteno.clearUserAttributes().await() }
        Fenteno.isDebugMode = false
        Fenteno.recordLogs = false
        Fenteno.close()
        backends.forEach { it.close() }
        FentenoTestKit.settle()
    }

    /** Runs [block] off the main thread, idling the main looper (where the SDK answers) until it ends. */
    private fun <T> call(block: suspend () -> T): T {
        // The block runs on an IO thread so the test thread stays free to pump the main looper;
        // awaiting on the test thread directly could wait for work only the looper would run.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        // A false result from idleUntil means the condition never held within its time limit, and
        // check then fails the test with this message instead of hanging.
        check(idleUntil { result.isCompleted }) { "The call did not end" }
        // The deferred has already completed here, so runBlocking returns at once and rethrows any
        // exception the block threw.
        return runBlocking { result.await() }
    }

    /** The headers of the last request to a path containing [path]. */
    private fun lastHeaders(standIn: FentenoBackendStandIn = backend, path: String) =
        standIn.requests.indexOfLast { path in it }.let { standIn.requestHeaders[it] }

    /**
     * start must send the configuration request and authenticate it with the kit's API key header.
     */
    @Test
    fun startFetchesTheConfiguration() {
        assertFalse(Fenteno.isStarted())

        // Every test here takes a null return from FentenoTestKit.start as a successful start.
        assertNull(FentenoTestKit.start(backend))

        assertTrue(Fenteno.isStarted())
        assertTrue("GET /configuration" in backend.requests)
        assertEquals(FentenoTestKit.API_KEY, lastHeaders(path = "configuration")["X-API-KEY"])
    }

    @Test
    fun closeDropsListenersAndInterceptorsUntilTheNextStart() {
        assertNull(FentenoTestKit.start(backend))
        val telemetry = PLYManager.telemetryController
        // The batcher appears asynchronously after start, so it is polled; it is what close must
        // later remove and a second start must make again.
        assertTrue(idleUntil { telemetry.currentBatcherForTest() != null })
        Fenteno.eventListener = object : EventListener {
            override fun onEvent(event: PLYEvent) {}
        }
        // Registering an interceptor is what fills interceptedActionNames, so the following
        // non-empty check proves close has something to drop.
        Fenteno.interceptAction<PLYPresentationAction.Close> { _, _ -> PLYInterceptResult.NOT_HANDLED }
        assertTrue(PLYManager.networkContext.interceptedActionNames.isNotEmpty())

        Fenteno.close()

        assertFalse(Fenteno.isStarted())
        assertNull(Fenteno.eventListener)
        assertTrue(PLYManager.networkContext.interceptedActionNames.isEmpty())
        assertNull(telemetry.currentBatcherForTest())
        // The backend refuses the same configuration call within its limitation threshold (1 s).
        Thread.sleep(1_000)
        assertNull(FentenoTestKit.start(backend))
        assertTrue(Fenteno.isStarted())
        // The same controller instance read before close gets a new batcher, so the controller
        // itself outlives close.
        assertTrue(idleUntil { telemetry.currentBatcherForTest() != null })
    }

    @Test
    fun addLoggerReceivesTheSdkMessagesAndRetrieveLogsKeepsThem() {
        // The SDK logs from its background threads too.
        val messages = CopyOnWriteArrayList<PLYMessage>()
        Fenteno.addLogger(object : PLYLogging {
            override fun messageLogged(message: PLYMessage) { messages += message }
        })
        // Recording is switched on before start, so the start message is among the kept logs.
        Fenteno.recordLogs = true

        assertNull(FentenoTestKit.start(backend) { logLevel(LogLevel.DEBUG) })

        assertTrue(messages.any { it.message == "Fenteno SDK started" && it.logLevel == LogLevel.INFO })
        // retrieveLogs renders each entry as level, colon, message, as the expected text shows.
        assertTrue(Fenteno.retrieveLogs().contains("INFO: Fenteno SDK started"))
    }

    @Test
    fun aLoginFromAnonymousMovesThePurchasesToTheUserAndLogoutMakesItAnonymousAgain() {
        // The stub store gives each purchase a random token, so no two purchases share one.
        val store = GoogleStore { plan, _ -> PLYPurchaseReceipt(plan.store_product_id!!, "core-token-${UUID.randomUUID()}", plan.basePlanId) }
        assertNull(FentenoTestKit.start(backend, store = store))
        val anonymousId = Fenteno.anonymousUserId
        assertTrue(Fenteno.isAnonymous())
        val plan = call { Fenteno.plan("premium_monthly")!! }
        var bought = false
        // purchase takes an Activity, so a Robolectric activity taken through setup is passed.
        Fenteno.purchase(Robolectric.buildActivity(Activity::class.java).setup().get(), plan, onSuccess = { bought = true })
        assertTrue(idleUntil { bought })
        // Before login the single subscription is recorded under the anonymous id; this is what
        // the login has to move.
        assertEquals(1, backend.purchasesOf(anonymousId)["subscriptions"]!!.jsonArray.size)

        var transferred: Boolean? = null
        Fenteno.userLogin("core-user") { transferred = it }

        // Waits up to 15 s for the login callback, whose true value means the purchases were
        // transferred.
        assertTrue(idleUntil(15_000) { transferred != null })
        assertEquals(true, transferred)
        assertFalse(Fenteno.isAnonymous())
        // Login keeps the anonymous id, which still names the user the purchases came from.
        assertEquals(anonymousId, Fenteno.anonymousUserId)
        // After the transfer the anonymous user has no subscriptions left and core-user has one
        // for premium_monthly; single() fails if there are none or several.
        assertEquals(0, backend.purchasesOf(anonymousId)["subscriptions"]!!.jsonArray.size)
        val moved = backend.purchasesOf("core-user")["subscriptions"]!!.jsonArray
        assertEquals("premium_monthly", moved.single().jsonObject["plan_vendor_id"]!!.jsonPrimitive.content)

        Fenteno.userLogout()

        assertTrue(Fenteno.isAnonymous())
        // Logout goes back to the same anonymous id rather than making a new one.
        assertEquals(anonymousId, Fenteno.anonymousUserId)
    }

    @Test
    fun theBuilderLogsTheUserInAndSetsTheAnonymousId() {
        val anonymousId = UUID.randomUUID()

        // Both ids are given to the builder, so they already appear on the configuration request
        // sent during start.
        assertNull(FentenoTestKit.start(backend) { userId("builder-user").anonymousUserId(anonymousId, override = true) })

        // The UUID comes back in uppercase, both from the property and in the header.
        assertEquals(anonymousId.toString().uppercase(), Fenteno.anonymousUserId)
        assertFalse(Fenteno.isAnonymous())
        val headers = lastHeaders(path = "configuration")
        assertEquals("builder-user", headers["X-USER-VENDOR-ID"])
        assertEquals(anonymousId.toString().uppercase(), headers["X-USER-ANONYMOUS-ID"])
    }

    @Test
    fun userAttributesOfEveryTypeAreSetReadCountedAndCleared() {
        assertNull(FentenoTestKit.start(backend))
        // 1_700_000_000_000 ms here and 1_700_000_000 s below are the same instant, so both date
        // attributes are checked against one prefix.
        val date = Date(1_700_000_000_000)
        // All setters are awaited in order inside one call, and each must report true.
        call {
            assertTrue(Fenteno.setUserAttribute("name", "Ada").await())
            assertTrue(Fenteno.setUserAttribute("age", 36).await())
            assertTrue(Fenteno.setUserAttribute("ratio", 0.5f).await())
            assertTrue(Fenteno.setUserAttribute("premium", true).await())
            assertTrue(Fenteno.setUserAttribute("joined", date).await())
            assertTrue(Fenteno.setUserAttribute("seen", java.time.Instant.ofEpochSecond(1_700_000_000)).await())
            assertTrue(Fenteno.setUserAttribute("tags", arrayOf("a", "b")).await())
            assertTrue(Fenteno.setUserAttribute("scores", arrayOf(1, 2)).await())
            assertTrue(Fenteno.setUserAttribute("weights", arrayOf(0.25f)).await())
            assertTrue(Fenteno.setUserAttribute("flags", arrayOf(true, false)).await())
            assertTrue(Fenteno.setUserAttributes(mapOf("city" to "Paris", "visits" to 3)).await())
            // visits was set to 3 by setUserAttributes; adding 2 gives the 5 checked below.
            assertTrue(Fenteno.incrementUserAttribute("visits", 2).await())
            // counter does not exist yet, and decrementing it reads back as -1, so a missing
            // attribute counts from 0.
            assertTrue(Fenteno.decrementUserAttribute("counter").await())
        }

        assertEquals("Ada", Fenteno.userAttribute("name"))
        assertEquals(36, Fenteno.userAttribute("age"))
        // The Float 0.5f reads back as the Double 0.5, and the arrays read back as lists.
        assertEquals(0.5, Fenteno.userAttribute("ratio"))
        assertEquals(true, Fenteno.userAttribute("premium"))
        assertEquals(listOf("a", "b"), Fenteno.userAttribute("tags"))
        assertEquals(listOf(1, 2), Fenteno.userAttribute("scores"))
        assertEquals(listOf(true, false), Fenteno.userAttribute("flags"))
        assertEquals(5, Fenteno.userAttribute("visits"))
        assertEquals(-1, Fenteno.userAttribute("counter"))
        val all = Fenteno.userAttributes()
        assertEquals(
            setOf("name", "age", "ratio", "premium", "joined", "seen", "tags", "scores", "weights", "flags", "city", "visits", "counter"),
            all.keys,
        )
        // Date and Instant values read back as ISO-style strings; only the prefix up to the
        // seconds is compared, so any fraction or zone suffix is ignored.
        assertTrue(listOf(all["joined"], all["seen"]).all { (it as String).startsWith("2023-11-14T22:13:20") })

        call { assertTrue(Fenteno.clearUserAttribute("name").await()) }
        assertNull(Fenteno.userAttribute("name"))
        // Thirteen keys minus name leaves 12.
        assertEquals(12, Fenteno.userAttributes().size)
        call { assertTrue(Fenteno.clearUserAttributes().await()) }
        assertTrue(Fenteno.userAttributes().isEmpty())
    }

    @Test
    fun builtInAttributesAreReadAndCleared() {
        assertNull(FentenoTestKit.start(backend))

        // The storefront country built-in appears asynchronously after start, so it is polled.
        assertTrue(idleUntil { Fenteno.getBuiltInAttribute("ply_storefront_country_code") != null })

        // In this environment it equals the default locale's country.
        assertEquals(Locale.getDefault().country, Fenteno.getBuiltInAttributes()["ply_storefront_country_code"])
        Fenteno.clearBuiltInAttributes()
        assertNull(Fenteno.getBuiltInAttribute("ply_storefront_country_code"))
        // After clearing, no active-subscription built-in is left either.
        assertFalse(Fenteno.getBuiltInAttributes().keys.any { it.startsWith("ply_active_subscription") })
    }

    @Test
    fun integrationIdsReachTheEventRequestsAsHeaders() {
        assertNull(FentenoTestKit.start(backend))

        // Integration ids are set both ways: one attribute at a time, and through a map.
        Fenteno.setAttribute(Attribute.ADJUST_ID, "adjust-1")
        Fenteno.setAttributes(hashMapOf(Attribute.AMPLITUDE_USER_ID to "amp-1"))
        Fenteno.emit("level_completed")

        assertTrue(idleUntil(20_000) { backend.customEvents.isNotEmpty() })
        // The ids set before emit must show up as headers on the custom_events request.
        val headers = lastHeaders(path = "custom_events")
        assertEquals("adjust-1", headers["X-ADJUST-ID"])
        assertEquals("amp-1", headers["X-AMPLITUDE-USER-ID"])
    }

    @Test
    fun revokedConsentGatesAnalyticsIdentificationCampaignsAndPersonalisation() {
        // Started with a vendor id, so there is an identifier for the privacy headers to withhold;
        // an attribute is also set before any consent is revoked.
        assertNull(FentenoTestKit.start(backend) { userId("private-user") })
        call { assertTrue(Fenteno.setUserAttribute("color", "blue").await()) }
        val messages = mutableListOf<String>()
        // messages is a plain list, so every access is synchronized, because the SDK may log from
        // other threads.
        Fenteno.addLogger(object : PLYLogging {
            override fun messageLogged(message: PLYMessage) { synchronized(messages) { messages += message.message } }
        })

        // Four purposes are revoked at once; each one is checked below.
        Fenteno.revokeDataProcessingConsent(
            setOf(
                PLYDataProcessingPurpose.ANALYTICS,
                PLYDataProcessingPurpose.IDENTIFIED_ANALYTICS,
                PLYDataProcessingPurpose.CAMPAIGNS,
                PLYDataProcessingPurpose.PERSONALIZATION,
            )
        )
        // This event carries gated=true, so it can be told apart from the event sent after consent
        // comes back.
        Fenteno.emit("level_completed", mapOf("gated" to true))

        // Campaigns: the trigger of the event is blocked.
        assertTrue(idleUntil { synchronized(messages) { messages.any { "reason=campaigns_disallowed" in it } } })
        // Personalisation: the optional attribute is dropped and a new one refused.
        assertNull(Fenteno.userAttribute("color"))
        // While personalisation is revoked, setUserAttribute answers false.
        call { assertFalse(Fenteno.setUserAttribute("size", "L").await()) }
        // Identification: the vendor id is withheld where identification is restricted.
        call { PLYManager.network { it.getPresentation("gated") } }
        // The presentation request for gated is made directly through the network layer only to
        // inspect its headers.
        val headers = lastHeaders(path = "presentations/gated")
        assertNull(headers["X-USER-VENDOR-ID"])
        // In place of the vendor id the request carries the do-not-track header set to "1".
        assertEquals("1", headers["X-PRIVACY-DO-NOT-TRACK-USER-VENDOR-ID"])
        // Analytics: once consent comes back the next custom event goes out; the gated one never did.
        Fenteno.revokeDataProcessingConsent(emptySet())
        Fenteno.emit("level_completed", mapOf("gated" to false))
        assertTrue(idleUntil(20_000) { backend.customEvents.isNotEmpty() })
        // Only the gated=false event may be recorded; a body holding gated true would mean the
        // event emitted under revoked analytics went out later.
        assertTrue(backend.customEvents.none { it.toString().contains("\"gated\":true") })
    }

    @Test
    fun dynamicOfferingsAreSetReadRemovedAndCleared() {
        assertNull(FentenoTestKit.start(backend))

        call {
            // Known plans are accepted; the third argument is kept in the stored
            // PLYDynamicOffering and compared below.
            assertTrue(Fenteno.setDynamicOffering("onboarding", "premium_monthly", "winback"))
            assertTrue(Fenteno.setDynamicOffering("settings", "premium_yearly"))
            // An unknown plan is refused and not stored, since the list below holds only two
            // entries.
            assertFalse(Fenteno.setDynamicOffering("nowhere", "no_such_plan"))
            assertEquals(
                listOf(PLYDynamicOffering("onboarding", "premium_monthly", "winback"), PLYDynamicOffering("settings", "premium_yearly")),
                Fenteno.getDynamicOfferings(),
            )
            Fenteno.removeDynamicOffering("onboarding")
            assertEquals(listOf("settings"), Fenteno.getDynamicOfferings().map { it.reference })
            Fenteno.clearDynamicOfferings()
            assertTrue(Fenteno.getDynamicOfferings().isEmpty())
        }
    }

    @Test
    fun debugModeIsStoredAndTurnsTelemetryOnWhenTheBackendLeavesItToTheClient() {
        // A copy of the stub data is written with the mode changed from enabled to client_deferred
        // and crash reporting turned off.
        val data = File.createTempFile("backend-data", ".json").apply { deleteOnExit() }
        // Both replacements match exact text, including the spacing after the colon; if the stub
        // file's formatting differs, the copy is written unchanged.
        data.writeText(File("stubs/backend-data.json").readText()
            .replace("\"mode\": \"enabled\"", "\"mode\": \"client_deferred\"").replace("\"crash_reporting\": true", "\"crash_reporting\": false"))
        val deferred = standIn(data)
        assertNull(FentenoTestKit.start(deferred))
        val telemetry = PLYManager.telemetryController
        // With the deferred mode and debug off, no batcher is left after start.
        assertTrue(idleUntil { telemetry.currentBatcherForTest() == null })

        Fenteno.isDebugMode = true

        assertTrue(idleUntil { telemetry.currentBatcherForTest() != null })
        Fenteno.isDebugMode = false
        assertTrue(idleUntil { telemetry.currentBatcherForTest() == null })
        Fenteno.isDebugMode = true
        // isDebugMode is read after close to show the value is stored and not tied to a running
        // SDK.
        Fenteno.close()
        assertTrue(Fenteno.isDebugMode)
    }
}
