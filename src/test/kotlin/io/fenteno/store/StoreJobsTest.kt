/*
 * Exercises each store job of the Fenteno facade against the local HTTPS server
 * FentenoBackendStandIn: catalogue lookups, purchases under different stores and running modes,
 * restore, synchronize and the subscription cache. Each test first asserts that
 * FentenoTestKit.start returns null, then calls the facade in its lambda, listener or suspend
 * form. await and suspending turn every form into a plain value by idling the main looper until an
 * answer arrives, so the tests read results in a straight line.
 */
package io.fenteno.store

import android.app.Activity
import androidx.lifecycle.Observer
import io.fenteno.FentenoTestKit
import io.fenteno.FentenoTestKit.idleUntil
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYRunningMode
import io.fenteno.ext.PlanListener
import io.fenteno.ext.ProductListener
import io.fenteno.ext.ProductsListener
import io.fenteno.ext.PurchaseListener
import io.fenteno.ext.State
import io.fenteno.ext.SubscriptionsListener
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.stubs.FentenoBackendStandIn
import io.fenteno.stubs.GoogleStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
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

/** One test per job of the store: catalogue, purchase, restore, synchronize, subscriptions. */
@RunWith(RobolectricTestRunner::class)
class StoreJobsTest {

    private lateinit var backend: FentenoBackendStandIn

    @Before
    fun setUp() {
        // start makes the JVM trust the server's CA, and that has to happen before the SDK builds
        // its HTTP clients, so the backend starts here and the SDK only inside each test.
        backend = FentenoBackendStandIn().start()
    }

    @After
    fun tearDown() {
        // Shut down in reverse order of start: the SDK, then the server, then
        // FentenoTestKit.settle once both are down.
        Fenteno.close()
        backend.close()
        FentenoTestKit.settle()
    }

    /**
     * setup() drives the activity through create, start and resume; Fenteno.purchase needs such an
     * Activity.
     */
    private fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Runs [call] with a callback pair and waits for one of them; returns its value. */
    private fun <T> await(call: (onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) -> Unit): Result<T> {
        // result stays null until a callback fires; a call that never answers makes idleUntil
        // return false and fails the check with a message instead of hanging.
        var result: Result<T>? = null
        // A success becomes Result.success and an error Result.failure, so tests read values with
        // getOrThrow and errors with exceptionOrNull.
        call({ result = Result.success(it) }, { result = Result.failure(it) })
        check(idleUntil { result != null }) { "No callback was called" }
        return result!!
    }

    /** Runs the suspend [block] on the main thread, as an app's coroutine would, and waits for it. */
    private fun <T> suspending(block: suspend () -> T): T {
        var result: Result<T>? = null
        // Dispatchers.Main runs on the Robolectric main looper, so the coroutine makes progress
        // only while idleUntil below drives that looper.
        CoroutineScope(Dispatchers.Main).launch { result = runCatching { block() } }
        check(idleUntil { result != null }) { "The suspend call did not return" }
        // runCatching kept any exception of the block; getOrThrow rethrows it on the test thread.
        return result!!.getOrThrow()
    }

    @Test
    fun theCatalogueIsReadInEveryForm() {
        assertNull(FentenoTestKit.start(backend))

        val products = await<List<PLYProduct>> { ok, ko -> Fenteno.allProducts(ok, ko) }.getOrThrow()
        // The catalogue comes back in the backend's order: premium, lifetime, coins.
        assertEquals(listOf("premium", "lifetime", "coins"), products.map { it.vendorId })
        // The listener form must list the same vendor ids, in the same order, as the lambda form.
        val listed = await<List<PLYProduct>> { ok, ko ->
            Fenteno.allProducts(object : ProductsListener {
                override fun onSuccess(products: List<PLYProduct>) = ok(products)
                override fun onFailure(throwable: Throwable) = ko(throwable)
            })
        }.getOrThrow()
        assertEquals(products.map { it.vendorId }, listed.map { it.vendorId })

        // An unknown id ("nothing") below succeeds with null rather than failing.
        assertEquals("lifetime", await<PLYProduct?> { ok, ko -> Fenteno.product("lifetime", ok, ko) }.getOrThrow()?.vendorId)
        assertNull(await<PLYProduct?> { ok, ko ->
            Fenteno.product("nothing", object : ProductListener {
                override fun onSuccess(product: PLYProduct?) = ok(product)
                override fun onFailure(throwable: Throwable) = ko(throwable)
            })
        }.getOrThrow())
        // Looked up by vendor id, the plan has an id of its own (pln_yearly) that differs from its
        // vendor id.
        assertEquals("pln_yearly", await<PLYPlan?> { ok, ko -> Fenteno.plan("premium_yearly", ok, ko) }.getOrThrow()?.id)
        assertNull(await<PLYPlan?> { ok, ko ->
            Fenteno.plan("nothing", object : PlanListener {
                override fun onSuccess(plan: PLYPlan?) = ok(plan)
                override fun onFailure(throwable: Throwable) = ko(throwable)
            })
        }.getOrThrow())
        // The two-argument plan resolves a product vendor id plus a second key to one plan, here
        // premium_monthly.
        assertEquals("premium_monthly",
            await<PLYPlan?> { ok, ko -> Fenteno.plan("premium_subscription", "monthly", ok, ko) }.getOrThrow()?.vendorId)

        // The suspend forms answer the same lookups; a second key the product does not offer
        // ("weekly") gives null.
        assertEquals(3, suspending { Fenteno.allProducts() }.size)
        assertEquals("coins", suspending { Fenteno.product("coins") }?.vendorId)
        assertEquals("pln_lifetime", suspending { Fenteno.plan("lifetime_unlock") }?.id)
        assertEquals("premium_yearly", suspending { Fenteno.plan("premium_subscription", "yearly") }?.vendorId)
        assertNull(suspending { Fenteno.plan("premium_subscription", "weekly") })
    }

    @Test
    fun aPurchaseWithTheUnpaidStoreIsCancelled() {
        assertNull(FentenoTestKit.start(backend))
        val plan = suspending { Fenteno.plan("premium_monthly")!! }

        // With the default store of FentenoTestKit.start, the purchase ends in PaymentCancelled.
        val result = await<PLYPlan?> { ok, ko -> Fenteno.purchase(activity(), plan, onSuccess = ok, onError = ko) }

        assertSame(PLYError.PaymentCancelled, result.exceptionOrNull())
        // No request path containing "verify" was recorded, so nothing was sent to the backend for
        // validation.
        assertTrue(backend.requests.none { it.contains("verify") })
    }

    @Test
    fun aPurchaseInObserverModeIsAConfigurationError() {
        // The builder block sets the Observer running mode, in which purchase is refused with
        // PLYError.Configuration.
        assertNull(FentenoTestKit.start(backend) { runningMode(PLYRunningMode.Observer) })
        val plan = suspending { Fenteno.plan("premium_monthly")!! }

        val result = await<PLYPlan?> { ok, ko -> Fenteno.purchase(activity(), plan, onSuccess = ok, onError = ko) }

        assertSame(PLYError.Configuration, result.exceptionOrNull())
    }

    @Test
    fun aPaidPurchaseIsValidatedAndSeenEverywhere() {
        // This store answers with a receipt carrying the plan's store_product_id and basePlanId
        // and a fixed token; the backend's verify finds the catalogue plan by those two fields.
        val store = GoogleStore { plan, _ -> PLYPurchaseReceipt(plan.store_product_id!!, "token-1", plan.basePlanId) }
        assertNull(FentenoTestKit.start(backend, store = store))
        val plan = suspending { Fenteno.plan("premium_yearly")!! }
        // Three channels watch the same purchase: the listener records every state, the LiveData
        // observer keeps the last plan, and purchaseState is read directly.
        val states = mutableListOf<State>()
        Fenteno.purchaseListener = object : PurchaseListener {
            override fun onPurchaseStateChanged(state: State) { states += state }
        }
        var live: PLYPlan? = null
        val observer = Observer<PLYPlan> { live = it }
        Fenteno.livePurchase().observeForever(observer)

        val result = await<PLYPlan?> { ok, ko -> Fenteno.purchase(activity(), plan, onSuccess = ok, onError = ko) }

        assertEquals("premium_yearly", result.getOrThrow()?.vendorId)
        // Waited for, because LiveData and purchaseState may change after the callback has fired;
        // both have to show premium_yearly.
        assertTrue(idleUntil { live?.vendorId == "premium_yearly" && Fenteno.purchaseState.value is State.PurchaseComplete })
        Fenteno.livePurchase().removeObserver(observer)
        assertEquals("premium_yearly", (Fenteno.purchaseState.value as State.PurchaseComplete).plan?.vendorId)
        assertTrue(idleUntil { states.any { it is State.PurchaseComplete } })
        // The receipt went through the verify route, where the backend records the purchase for
        // the user, so it then shows among the active subscriptions.
        assertTrue(backend.requests.contains("POST /purchases/google/verify"))
        val active = await<List<PLYSubscriptionData>> { ok, ko -> Fenteno.userSubscriptions(false, ok, ko) }.getOrThrow()
        assertEquals(listOf("premium_yearly"), active.map { it.plan.vendorId })
    }

    @Test
    fun restoreAndSilentRestoreFindNoProducts() {
        assertNull(FentenoTestKit.start(backend))

        val restored = await<PLYPlan?> { ok, ko -> Fenteno.restoreAllProducts(ok, ko) }
        val silent = await<PLYPlan?> { ok, ko -> Fenteno.silentRestoreAllProducts(ok, ko) }

        // No purchase is recorded for this user, so both the visible and the silent restore fail
        // with the same NoProductsToRestore.
        assertSame(PLYError.NoProductsToRestore, restored.exceptionOrNull())
        assertSame(PLYError.NoProductsToRestore, silent.exceptionOrNull())
    }

    @Test
    fun withoutAStoreRestoreAndSynchronizeAreNoStoreConfigured() {
        // store = null starts the SDK with no store at all.
        assertNull(FentenoTestKit.start(backend, store = null))

        val restored = await<PLYPlan?> { ok, ko -> Fenteno.restoreAllProducts(ok, ko) }
        val synchronized = await<PLYPlan?> { ok, ko -> Fenteno.synchronize(ok, ko) }

        // Restore and synchronize both fail with NoStoreConfigured before anything else happens.
        assertSame(PLYError.NoStoreConfigured, restored.exceptionOrNull())
        assertSame(PLYError.NoStoreConfigured, synchronized.exceptionOrNull())
    }

    @Test
    fun synchronizeReportsItsResult() {
        assertNull(FentenoTestKit.start(backend))

        val result = await<PLYPlan?> { ok, ko -> Fenteno.synchronize(ok, ko) }

        // A successful synchronize calls onSuccess with null, not with a plan.
        assertNull(result.getOrThrow())
    }

    @Test
    fun subscriptionsComeFromTheBackendAndAreCachedUntilInvalidated() {
        assertNull(FentenoTestKit.start(backend))
        var transferred: Boolean? = null
        // userLogin answers through its callback whether purchases were transferred; the test only
        // waits for that answer before reading subscriptions.
        Fenteno.userLogin("returning-user") { transferred = it }
        assertTrue(idleUntil { transferred != null })

        val history = await<List<PLYSubscriptionData>> { ok, ko ->
            Fenteno.userSubscriptionsHistory(true, object : SubscriptionsListener {
                override fun onSuccess(subscriptions: List<PLYSubscriptionData>) = ok(subscriptions)
                override fun onFailure(throwable: Throwable) = ko(throwable)
            })
        }.getOrThrow()
        // premium_monthly is in this user's history but not among the active subscriptions, so the
        // history includes subscriptions the active list leaves out.
        assertEquals(listOf("premium_monthly"), history.map { it.plan.vendorId })
        val active = await<List<PLYSubscriptionData>> { ok, ko -> Fenteno.userSubscriptions(true, ok, ko) }.getOrThrow()
        assertTrue(active.none { it.plan.vendorId == "premium_monthly" })

        // calls counts GET /users/purchases so far: a plain userSubscriptions() is served from the
        // cache with no new request, while invalidateCache = true makes exactly one more.
        val calls = backend.requests.count { it == "GET /users/purchases" }
        suspending { Fenteno.userSubscriptions() }
        assertEquals(calls, backend.requests.count { it == "GET /users/purchases" })
        suspending { Fenteno.userSubscriptions(invalidateCache = true) }
        assertEquals(calls + 1, backend.requests.count { it == "GET /users/purchases" })
    }
}
