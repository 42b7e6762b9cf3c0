package io.fenteno.core

import android.app.Activity
import io.fenteno.FentenoTestKit
import io.fenteno.FentenoTestKit.idleUntil
import io.fenteno.ext.Attribute
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.ext.PLYDataProcessingPurpose
import io.fenteno.ext.PLYLogging
import io.fenteno.ext.PLYMessage
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.stubs.FentenoBackendStandIn
import io.fenteno.stubs.GoogleStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** The branches the core jobs rest on: a refused start or proxy, a failed transfer, logins that don't transfer, the privacy gates. */
@RunWith(RobolectricTestRunner::class)
class CoreBranchesTest {
    private val backend = FentenoBackendStandIn().start()
    private val others = mutableListOf<FentenoBackendStandIn>()

    /** Undoes what another test class may have left: a logged-in user, refused purposes, debug mode. */
    @Before
    fun setUp() {
        Fenteno.userLogout()
        Fenteno.revokeDataProcessingConsent(emptySet())
        Fenteno.isDebugMode = false
    }

    @After
    fun tearDown() {
        backend.failNext(0)
        Fenteno.userLogout()
        Fenteno.revokeDataProcessingConsent(emptySet())
        call { Fenteno.clearUserAttributes().await() }
        Fenteno.close()
        backend.close()
        others.forEach { it.close() }
        FentenoTestKit.settle()
    }

    /** Runs [block] off the main thread, idling the main looper (where the SDK answers) until it ends. */
    private fun <T> call(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        check(idleUntil { result.isCompleted }) { "The call did not end" }
        return runBlocking { result.await() }
    }

    private fun lastHeaders(path: String) = backend.requests.indexOfLast { path in it }.let { backend.requestHeaders[it] }

    @Test
    fun aStartTheBackendRefusesReportsItsErrorAndLeavesTheSdkStopped() {
        val wrongKey = FentenoTestKit.start(backend, apiKey = "not-the-key")

        assertEquals(401, (wrongKey as PLYError.Network).statusCode)
        assertFalse(Fenteno.isStarted())

        val failing = FentenoBackendStandIn().start().also { others += it }
        failing.failNext(1)
        val serverError = FentenoTestKit.start(failing)

        assertEquals(500, (serverError as PLYError.Network).statusCode)
        assertFalse(Fenteno.isStarted())
    }

    @Test
    fun aProxyUrlWithCredentialsIsIgnoredAndLoggedWithoutThem() {
        val messages = CopyOnWriteArrayList<String>()
        Fenteno.addLogger(object : PLYLogging {
            override fun messageLogged(message: PLYMessage) { messages += message.message }
        })

        Fenteno.Builder(FentenoTestKit.app).apiKey(FentenoTestKit.API_KEY).proxy("https://fenteno:p@ss@proxy.example.com/api").build()

        val refusal = messages.single { it.startsWith("Ignoring proxy") }
        assertTrue(refusal, "(api = \"https://***@proxy.example.com/api\") because a base URL cannot carry credentials" in refusal)
    }

    @Test
    fun aFailedTransferAnswersFalseAndLeavesThePurchasesWithTheAnonymousUser() {
        val store = GoogleStore { plan, _ -> PLYPurchaseReceipt(plan.store_product_id!!, "core-token-${UUID.randomUUID()}", plan.basePlanId) }
        assertNull(FentenoTestKit.start(backend, store = store))
        val anonymousId = Fenteno.anonymousUserId
        val plan = call { Fenteno.plan("premium_yearly")!! }
        var bought = false
        Fenteno.purchase(Robolectric.buildActivity(Activity::class.java).setup().get(), plan, onSuccess = { bought = true })
        assertTrue(idleUntil { bought })

        backend.failNext(Int.MAX_VALUE)
        var transferred: Boolean? = null
        Fenteno.userLogin("unlucky-user") { transferred = it }

        assertTrue(idleUntil(15_000) { transferred != null })
        backend.failNext(0)
        assertEquals(false, transferred)
        assertFalse(Fenteno.isAnonymous())
        assertEquals(1, backend.purchasesOf(anonymousId)["subscriptions"]!!.jsonArray.size)
        assertEquals(0, backend.purchasesOf("unlucky-user")["subscriptions"]!!.jsonArray.size)
    }

    @Test
    fun aRejectedIdOrAChangeBetweenUsersAnswersFalseWithoutATransfer() {
        assertNull(FentenoTestKit.start(backend))
        val answers = mutableListOf<Boolean>()

        Fenteno.userLogin("undefined") { answers += it }
        assertTrue(idleUntil { answers.size == 1 })
        assertTrue(Fenteno.isAnonymous())
        Fenteno.userLogin("first-user") { answers += it }
        assertTrue(idleUntil { answers.size == 2 })
        val transfers = backend.requests.count { "users/transfers" in it }
        Fenteno.userLogin("second-user") { answers += it }
        assertTrue(idleUntil { answers.size == 3 })

        assertEquals(false, answers[0])
        assertEquals(false, answers[2])
        assertFalse(Fenteno.isAnonymous())
        assertEquals(transfers, backend.requests.count { "users/transfers" in it })
    }

    @Test
    fun refusedPurposesDropIntegrationsAndOptionalAttributesOnlyAndAnalyticsImpliesIdentification() {
        assertNull(FentenoTestKit.start(backend) { userId("private-user") })
        Fenteno.setAttribute(Attribute.ADJUST_ID, "adjust-1")
        call {
            assertTrue(Fenteno.setUserAttribute("plan", "pro", PLYDataProcessingLegalBasis.ESSENTIAL).await())
            assertTrue(Fenteno.setUserAttribute("color", "blue").await())
        }

        Fenteno.revokeDataProcessingConsent(setOf(PLYDataProcessingPurpose.THIRD_PARTY_INTEGRATIONS, PLYDataProcessingPurpose.PERSONALIZATION))
        Fenteno.setAttribute(Attribute.MIXPANEL_DISTINCT_ID, "mix-1")
        call { assertTrue(Fenteno.setUserAttribute("tier", 2, PLYDataProcessingLegalBasis.ESSENTIAL).await()) }
        Fenteno.emit("article_read")

        assertTrue(idleUntil(20_000) { backend.customEvents.isNotEmpty() })
        val eventHeaders = lastHeaders("custom_events")
        assertNull(eventHeaders["X-ADJUST-ID"])
        assertNull(eventHeaders["X-MIXPANEL-DISTINCT-ID"])
        assertEquals(mapOf("plan" to "pro", "tier" to 2), Fenteno.userAttributes())

        Fenteno.revokeDataProcessingConsent(setOf(PLYDataProcessingPurpose.ANALYTICS))
        call { PLYManager.network { it.getPresentation("gated") } }
        assertEquals("1", lastHeaders("presentations/gated")["X-PRIVACY-DO-NOT-TRACK-USER-VENDOR-ID"])
        assertNull(lastHeaders("presentations/gated")["X-USER-VENDOR-ID"])
    }
}
