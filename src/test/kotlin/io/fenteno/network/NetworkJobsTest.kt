package io.fenteno.network

import io.fenteno.FentenoTestKit
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYReceiptStatus
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.models.PLYPurchaseReceiptBody
import io.fenteno.network.dto.toDomain
import io.fenteno.stubs.FentenoBackendStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The network layer's jobs, through the repositories as the started SDK joins them, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class NetworkJobsTest {
    private val backend = FentenoBackendStandIn().start()

    @After
    fun tearDown() {
        Fenteno.close()
        backend.close()
        FentenoTestKit.settle()
    }

    @Test
    fun theStartFetchesTheConfigurationAndDecodesItIntoPLYConfiguration() {
        assertNull(FentenoTestKit.start(backend))

        assertTrue("GET /configuration" in backend.requests)
        val configuration = PLYManager.configuration
        assertEquals(listOf("level_completed", "article_read"), configuration.trackedCustomEvents)
        // Used as milliseconds by the Thread.sleep calls in these tests.
        assertEquals(1000.0, configuration.requestLimitationThreshold, 0.0)
        assertEquals(listOf("launch_offer"), configuration.triggers.first { it.event == "APP_STARTED" }.campaignsId)
        // plans[1] is the premium product's second plan.
        assertEquals("premium_yearly", PLYManager.products.first { it.vendorId == "premium" }.plans[1].vendorId)
    }

    @Test
    fun aPresentationForAPlacementComesBackAndConvertsToTheDomain() {
        assertNull(FentenoTestKit.start(backend))

        val response = runBlocking {
            PLYManager.paywallRepository.getPresentationForPlacement("lifetime", mapOf("goal" to "fitness"), emptyMap(), true)
        }

        assertEquals(200, response.code())
        // Body and presentation are both asserted non-null before conversion.
        val presentation = response.body()!!.presentation!!.toDomain()
        assertEquals("pres_lifetime", presentation.id)
        assertEquals("lifetime_offer", presentation.vendorId)
        assertEquals("lifetime", presentation.placementId)
        assertEquals("fr-ca", presentation.language)
        assertEquals(listOf("lifetime_unlock"), presentation.plans!!.map { it.planVendorId })
    }

    @Test
    fun anEventBatchIsSentAndAcknowledged() {
        assertNull(FentenoTestKit.start(backend))

        // A tracked custom event is queued, sent in the custom channel's next batch, and leaves the
        // queue once the backend acknowledged it.
        Fenteno.emit("article_read", mapOf("article" to "network-${System.nanoTime()}"))
        val queue = PLYEventManager.customChannel.storage.eventsQueue
        // Waits for the event to be queued so its id can be read.
        assertTrue(FentenoTestKit.idleUntil { queue.any { it.name == "article_read" } })
        val id = queue.first { it.name == "article_read" }.id

        assertTrue(FentenoTestKit.idleUntil(20_000) { backend.customEvents.any { it["id"] == JsonPrimitive(id) } && queue.none { it.id == id } })
    }

    @Test
    fun aReceiptIsVerifiedAndItsStatusCompletes() {
        assertNull(FentenoTestKit.start(backend))
        // nanoTime gives the token a new value on each run.
        val body = PLYPurchaseReceiptBody(PLYPurchaseReceipt("premium_subscription", "token-${System.nanoTime()}", basePlanId = "monthly"))

        val verified = runBlocking { PLYManager.network { it.verifyPurchase(body) } }
        assertEquals(200, verified.code())
        val receipt = verified.body()!!.receipt!!
        // Right after verification the receipt reads VERIFYING; fetching it again by id gives
        // COMPLETED.
        assertEquals(PLYReceiptStatus.VERIFYING, receipt.validationStatus)

        val status = runBlocking { PLYManager.network { it.getReceipt(receipt.id!!) } }.body()!!
        assertEquals(PLYReceiptStatus.COMPLETED, status.receipt!!.validationStatus)
        assertEquals(listOf("premium_monthly"), status.purchases!!.subscriptions.map { it.planVendorId })
    }

    @Test
    fun aWrongKeyAndAServerErrorEndTheStartWithPLYErrorNetwork() {
        // A failed start returns its error instead of null; with a wrong key that is a
        // PLYError.Network carrying 401.
        val unauthorized = FentenoTestKit.start(backend, apiKey = "wrong-key")
        assertEquals(401, (unauthorized as PLYError.Network).statusCode)
        Fenteno.close()
        // A restart's configuration request inside the limiter's threshold would be refused (521).
        Thread.sleep(PLYManager.configuration.requestLimitationThreshold.toLong())

        // The next request, this start's configuration fetch, fails, and start reports its status,
        // 500.
        backend.failNext(1)
        val failed = FentenoTestKit.start(backend)
        assertEquals(500, (failed as PLYError.Network).statusCode)
    }

    @Test
    fun aRepeatedConfigurationRequestInsideTheThresholdGets521() {
        assertNull(FentenoTestKit.start(backend))

        val (first, repeat) = runBlocking {
            // The forced fetch passes the limiter and is recorded; the plain repeat is refused.
            PLYManager.network { it.getConfiguration(force = true) } to PLYManager.network { it.getConfiguration() }
        }

        assertEquals(200, first.code())
        assertEquals(521, repeat.code())
        assertEquals(1, backend.requests.count { it == "GET /configuration" } - 1)
    }
}
