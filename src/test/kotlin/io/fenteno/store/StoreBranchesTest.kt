/*
 * Tests the receipt and restore branches of a paid purchase. Each test starts the SDK with a store
 * whose purchases always return a receipt. The backend's `verifiedStatus` then decides what each
 * receipt poll answers. `plan` fetches a plan, `purchase` starts a purchase on a new activity, and
 * Outcome turns the success and error callbacks into a Result that a test waits for. Counting `GET
 * /receipts/` requests shows how often the SDK polled, and the purchase state shows how each
 * branch ended.
 */
package io.fenteno.store

import android.app.Activity
import io.fenteno.FentenoTestKit
import io.fenteno.FentenoTestKit.idleUntil
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.stubs.FentenoBackendStandIn
import io.fenteno.stubs.GoogleStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The branches a paid purchase rests on: the receipt is polled until it completes, times out or
 * is refused; a receipt the backend can't take; restore and synchronize with a purchase to send.
 */
@RunWith(RobolectricTestRunner::class)
class StoreBranchesTest {

    private lateinit var backend: FentenoBackendStandIn

    /** A store whose user pays; the coins' receipt names a product the catalogue no longer has. */
    private val paidStore = GoogleStore { plan, _ ->
        val productId = if (plan.vendorId == "coins_100") "retired_coins" else plan.store_product_id!!
        PLYPurchaseReceipt(productId, "token-${plan.id}", plan.basePlanId)
    }

    @Before
    fun setUp() {
        // Each test starts its own backend, so request counts such as `polls` start from zero.
        backend = FentenoBackendStandIn().start()
        assertNull(FentenoTestKit.start(backend, store = paidStore))
    }

    @After
    fun tearDown() {
        Fenteno.close()
        backend.close()
        FentenoTestKit.settle()
    }

    /**
     * Receipt polls sent so far, counted from the backend's request log.
     */
    private val polls get() = backend.requests.count { it.startsWith("GET /receipts/") }

    private fun plan(vendorId: String): PLYPlan {
        var plan: PLYPlan? = null
        // The error callback rethrows. If the plan doesn't arrive while idling, the `check` fails
        // the test.
        Fenteno.plan(vendorId, { plan = it }, { throw it })
        check(idleUntil { plan != null }) { "No plan $vendorId" }
        return plan!!
    }

    /** Starts a [call] with a result pair; [await] waits for its end. */
    private class Outcome {
        /**
         * Null until either callback runs. A PLYError is stored as the failure, so tests can read
         * it with `exceptionOrNull`.
         */
        var result: Result<PLYPlan?>? = null
        val onSuccess: (PLYPlan?) -> Unit = { result = Result.success(it) }
        val onError: (PLYError) -> Unit = { result = Result.failure(it) }
        fun await(timeoutMs: Long = 10_000): Result<PLYPlan?> {
            check(idleUntil(timeoutMs) { result != null }) { "Neither callback was called" }
            return result!!
        }
    }

    private fun purchase(vendorId: String): Outcome = Outcome().also {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Fenteno.purchase(activity, plan(vendorId), onSuccess = it.onSuccess, onError = it.onError)
    }

    @Test
    fun aReceiptIsPolledUntilItCompletes() {
        // While the status reads "verifying", the SDK keeps polling the receipt.
        backend.verifiedStatus = "verifying"
        val outcome = purchase("premium_monthly")
        // A second poll is only sent once the first answered "verifying".
        assertTrue(idleUntil { polls >= 2 })

        // The next poll answers "completed", which ends the purchase with its plan.
        backend.verifiedStatus = "completed"

        assertEquals("premium_monthly", outcome.await().getOrThrow()?.vendorId)
        assertTrue(idleUntil { Fenteno.purchaseState.value is State.PurchaseComplete })
    }

    @Test
    fun aReceiptStillVerifyingAfterEveryPollTimesOut() {
        backend.verifiedStatus = "verifying"
        val startedAt = System.currentTimeMillis()

        // The 15-second wait covers five polls spaced one second apart.
        val result = purchase("premium_monthly").await(timeoutMs = 15_000)

        // The timeout error is a single object, so it is checked by identity.
        assertSame(PLYError.ReceiptValidationTimeOut, result.exceptionOrNull())
        // receipt_validation_timeout (5) is the number of polls, one per receipt_status_polling_frequency (1 s).
        assertEquals(5, polls)
        // At least 4,500 ms of real time passed, so the polls were spaced out and not sent all at
        // once.
        assertTrue(System.currentTimeMillis() - startedAt >= 4_500)
        assertTrue(idleUntil { Fenteno.purchaseState.value == State.PurchaseFailed })
    }

    @Test
    fun aRefusedReceiptOrOneTheBackendCantTakeFailsThePurchase() {
        backend.verifiedStatus = "failed"
        val refused = purchase("lifetime_unlock").await()
        // A receipt the backend answers as failed ends in ValidationFailed and the PurchaseFailed
        // state.
        assertTrue(refused.exceptionOrNull() is PLYError.ValidationFailed)
        assertTrue(idleUntil { Fenteno.purchaseState.value == State.PurchaseFailed })

        val unknown = purchase("coins_100").await()
        val error = unknown.exceptionOrNull() as PLYError.Network
        // The backend answers 400 to the coins receipt, whose product it doesn't have.
        assertEquals(400, error.statusCode)
        // The one poll came from the refused purchase. The coins receipt was rejected before any
        // poll.
        assertEquals(1, polls)
    }

    @Test
    fun restoreAndSynchronizeSendEveryPurchaseTheStoreHolds() {
        // Two completed purchases, so the store holds two to send.
        purchase("lifetime_unlock").await().getOrThrow()
        purchase("premium_yearly").await().getOrThrow()

        val restored = Outcome()
        Fenteno.restoreAllProducts(restored.onSuccess, restored.onError)
        // The success callback gets the yearly plan, the one bought last.
        assertEquals("premium_yearly", restored.await().getOrThrow()?.vendorId)
        assertTrue(idleUntil { Fenteno.purchaseState.value is State.RestorationComplete })
        // Restore sends one request per purchase the store holds, so two for two purchases.
        assertEquals(2, backend.requests.count { it == "POST /purchases/google/restore" })

        val synchronized = Outcome()
        Fenteno.synchronize(synchronized.onSuccess, synchronized.onError)
        assertEquals("premium_yearly", synchronized.await().getOrThrow()?.vendorId)
        // Synchronize does the same through the sync endpoint, with one request per purchase.
        assertEquals(2, backend.requests.count { it == "POST /purchases/google/sync" })
    }
}
