package io.fenteno.deeplink

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import io.fenteno.R
import io.fenteno.ext.PurchaseListener
import io.fenteno.ext.State
import io.fenteno.models.PLYError
import kotlinx.serialization.json.JsonPrimitive
import io.fenteno.views.PLYTVLinkActivity
import io.fenteno.FentenoTestKit
import io.fenteno.FentenoTestKit.app
import io.fenteno.deeplink.DeeplinkTestKit.nextStarted
import io.fenteno.deeplink.DeeplinkTestKit.presentation
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYUIHandler
import io.fenteno.ext.PLYWebRedemptionListener
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.models.PLYWebRedemptionResult
import io.fenteno.stubs.FentenoBackendStandIn
import io.fenteno.views.flows.PLYFlowActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DeeplinkJobsTest {
    private lateinit var backend: FentenoBackendStandIn

    @Before
    fun setUp() {
        backend = FentenoBackendStandIn().start()
    }

    @After
    fun tearDown() {
        Fenteno.close()
        backend.close()
        FentenoTestKit.settle()
    }

    /**
     * Asserts the link is handled and opens PLYFlowActivity, then returns the shown screen id; the
     * link is the failure message, so a failing case is named.
     */
    private fun open(link: String): String? {
        assertTrue(link, Fenteno.handleDeeplink(Uri.parse(link)))
        val intent = nextStarted()
        assertEquals(link, PLYFlowActivity::class.java.name, intent?.component?.className)
        return intent!!.presentation?.screenId
    }

    @Test
    fun eachKindOfDeeplinkOpensItsScreen() {
        assertNull(FentenoTestKit.start(backend))
        assertEquals("onboarding_paywall", open("myapp://ply/presentations/pres_onboarding"))
        assertEquals("lifetime_offer", open("myapp://ply/placements/lifetime"))
        assertEquals("flow_welcome", open("myapp://ply/flows/onboarding_flow"))
        assertEquals("launch_offer_screen", open("myapp://ply/trigger_event/APP_STARTED?campaignIds=launch_offer"))
        assertEquals("level_up_screen", open("myapp://ply/trigger_custom_event/level_completed?campaignIds=level_up"))
    }

    @Test
    fun aBuilderDeeplinkOpensOnceConfigureSucceeds() {
        assertNull(FentenoTestKit.start(backend) { handleDeeplink(Uri.parse("myapp://ply/placements/onboarding")) })
        assertEquals("onboarding_paywall", nextStarted()?.presentation?.screenId)
    }

    @Test
    fun aDeeplinkHeldWhileDisallowedOpensWhenAllowed() {
        // With deeplinks disallowed, handleDeeplink still returns true but holds the link, and
        // nothing starts within 1 s.
        assertNull(FentenoTestKit.start(backend) { allowDeeplink(false) })
        assertTrue(Fenteno.handleDeeplink(Uri.parse("myapp://ply/placements/onboarding")))
        assertNull(nextStarted(1_000))

        // Allowing deeplinks releases the held link.
        Fenteno.allowDeeplink = true
        assertEquals("onboarding_paywall", nextStarted()?.presentation?.screenId)
    }

    @Test
    fun theUiHandlerGetsThePresentationAndDecidesWhenItShows() {
        assertNull(FentenoTestKit.start(backend))
        var handed: PLYPresentationBase.Loaded? = null
        var proceed: (() -> Unit)? = null
        // The handler receives the loaded presentation and a show function, and nothing starts
        // until show is called.
        Fenteno.uiHandler = PLYUIHandler { presentation, show -> handed = presentation; proceed = show }

        assertTrue(Fenteno.handleDeeplink(Uri.parse("myapp://ply/placements/onboarding")))
        assertTrue(FentenoTestKit.idleUntil { handed != null })
        assertEquals("onboarding_paywall", handed!!.screenId)
        assertNull(nextStarted(500))

        proceed!!.invoke()
        assertEquals("onboarding_paywall", nextStarted()?.presentation?.screenId)
    }

    @Test
    fun anUnknownLinkIsNotHandled() {
        assertNull(FentenoTestKit.start(backend))
        // A link outside the ply path, or with an unknown kind, is answered with false.
        assertFalse(Fenteno.handleDeeplink(Uri.parse("myapp://shop/items/42")))
        assertFalse(Fenteno.handleDeeplink(Uri.parse("myapp://ply/unknown/42")))
        assertNull(nextStarted(500))
    }

    @Test
    fun aCampaignOpensOnItsTriggerEventButNotWhenCampaignsAreDisallowed() {
        assertNull(FentenoTestKit.start(backend))
        Fenteno.emit("level_completed")
        assertEquals("level_up_screen", nextStarted()?.presentation?.screenId)

        // With campaigns disallowed, the same trigger opens nothing.
        Fenteno.allowCampaigns = false
        Fenteno.emit("level_completed")
        assertNull(nextStarted(1_000))
    }

    @Test
    fun aRedeemLinkRedeemsRefreshesEntitlementsAndTellsTheListener() {
        val results = mutableListOf<PLYWebRedemptionResult>()
        val listener = object : PLYWebRedemptionListener {
            override fun onRedemptionCompleted(result: PLYWebRedemptionResult) { results += result }
        }
        assertNull(FentenoTestKit.start(backend) { webRedemptionListener(true, listener) })

        // The first use of the token succeeds with plan pln_yearly, after which the user's
        // subscriptions contain that plan.
        assertTrue(Fenteno.handleDeeplink(Uri.parse("fenteno://ply/redeem/WEB-PREMIUM-1")))
        assertTrue(FentenoTestKit.idleUntil { results.isNotEmpty() })
        val success = results.single() as PLYWebRedemptionResult.Success
        assertEquals("pln_yearly", success.redemption.subscription?.plan?.id)
        var subscriptions: List<String>? = null
        // The error callback sets an empty list, so the wait ends either way and the assertion
        // tells the cases apart.
        Fenteno.userSubscriptions(false, { subscriptions = it.map { s -> s.plan.id } }, { subscriptions = emptyList() })
        assertTrue(FentenoTestKit.idleUntil { subscriptions != null })
        assertEquals(listOf("pln_yearly"), subscriptions)

        // The same token again is expired; an unknown one is invalid.
        assertTrue(Fenteno.handleDeeplink(Uri.parse("fenteno://ply/redeem/WEB-PREMIUM-1")))
        assertTrue(FentenoTestKit.idleUntil { results.size == 2 })
        assertEquals("EXPIRED_REDEMPTION_TOKEN", (results[1] as PLYWebRedemptionResult.Failure).code)
        assertTrue(Fenteno.handleDeeplink(Uri.parse("fenteno://ply/redeem/NOT-A-TOKEN")))
        assertTrue(FentenoTestKit.idleUntil { results.size == 3 })
        assertEquals("INVALID_REDEMPTION_TOKEN", (results[2] as PLYWebRedemptionResult.Failure).code)
    }

    @Test
    fun aRedemptionTheAppDoesNotHandleShowsTheAlert() {
        val results = mutableListOf<PLYWebRedemptionResult>()
        val listener = object : PLYWebRedemptionListener {
            override fun onRedemptionCompleted(result: PLYWebRedemptionResult) { results += result }
        }
        // Unlike the other redemption tests, the listener is passed without the true flag, so the
        // SDK shows its alert itself.
        assertNull(FentenoTestKit.start(backend) { webRedemptionListener(listener) })
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // An activity is passed, so the SDK has one to show the alert on.
        assertTrue(Fenteno.handleDeeplink(Uri.parse("fenteno://ply/redeem/WEB-LIFETIME-1"), activity))
        assertTrue(FentenoTestKit.idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        assertTrue(results.isEmpty())
        // The listener is told only after the alert is dismissed.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        assertTrue(FentenoTestKit.idleUntil { results.isNotEmpty() })
        assertTrue(results.single() is PLYWebRedemptionResult.Success)
    }

    @Test
    fun aWebCheckoutOpensThePageAndCompletesWhenThePaymentIsMade() {
        val states = mutableListOf<State>()
        // Registered before start, so every state of the checkout is captured.
        Fenteno.purchaseListener = object : PurchaseListener {
            override fun onPurchaseStateChanged(state: State) { states += state }
        }
        // Without the process lifecycle the SDK cannot tell that the app is visible.
        DeeplinkTestKit.startProcessLifecycle()
        assertNull(FentenoTestKit.start(backend))
        val page = payOnTheWeb()
        // The query is stripped before comparing, since it carries the client_reference_id used
        // below.
        assertEquals("https://pay.example/checkout", page.buildUpon().clearQuery().build().toString())
        // The receipts request must start before any payment; the long message dumps requests,
        // states and visibility to explain a failure.
        assertTrue("${backend.requests} $states ${io.fenteno.managers.PLYSessionManager.isApplicationVisible} ${androidx.lifecycle.ProcessLifecycleOwner.get().lifecycle.currentState}", FentenoTestKit.idleUntil(3_000) { backend.requests.any { it.startsWith("GET /receipts") } })
        assertTrue(states.none { it is State.PurchaseComplete })

        backend.completeWebCheckout(page.getQueryParameter("client_reference_id")!!, "pln_yearly")
        assertTrue(FentenoTestKit.idleUntil { states.any { it is State.PurchaseComplete } })
        var subscriptions: List<String>? = null
        Fenteno.userSubscriptions(false, { subscriptions = it.map { s -> s.plan.id } }, { subscriptions = emptyList() })
        assertTrue(FentenoTestKit.idleUntil { subscriptions != null })
        assertEquals(listOf("pln_yearly"), subscriptions)
    }

    @Test
    fun aWebCheckoutNeverPaidTimesOutWithItsError() {
        backend.close()
        // A configuration with a validation timeout of 2 lets the unpaid checkout fail without a
        // long wait.
        backend = DeeplinkTestKit.backendWith(mapOf("web_checkout_receipt_validation_timeout" to JsonPrimitive(2)))
        val states = mutableListOf<Pair<State, PLYError?>>()
        Fenteno.purchaseListener = object : PurchaseListener {
            override fun onPurchaseStateChanged(state: State) { states += state to state.error }
        }
        DeeplinkTestKit.startProcessLifecycle()
        assertNull(FentenoTestKit.start(backend))
        payOnTheWeb()

        assertTrue(FentenoTestKit.idleUntil { states.isNotEmpty() })
        // The only state reported is PurchaseFailed carrying ReceiptValidationTimeOut.
        assertEquals(listOf<Pair<State, PLYError?>>(State.PurchaseFailed to PLYError.ReceiptValidationTimeOut), states)
    }

    @Test
    fun theTvLinkScreenShowsTheQrCodeOfTheUrlTheUrlAndTheTitle() {
        val url = "https://example.com/activate?code=42"
        // newIntent carries the url and title; setup runs the activity through its lifecycle so
        // the views are filled.
        val activity = Robolectric.buildActivity(PLYTVLinkActivity::class.java, PLYTVLinkActivity.newIntent(app, url, "Activate")).setup().get()
        assertEquals(url, activity.findViewById<TextView>(R.id.url)!!.text.toString())
        assertEquals("Activate", activity.findViewById<TextView>(R.id.title)!!.text.toString())
        val bitmap = (activity.findViewById<ImageView>(R.id.qr_code)!!.drawable as BitmapDrawable).bitmap
        // The QR image is decoded back and must equal the url.
        assertEquals(url, DeeplinkTestKit.decodeQr(bitmap))
    }

    /**
     * Opens the web-checkout screen through a deeplink, taps its button and returns the checkout
     * page the SDK opened.
     */
    private fun payOnTheWeb(): Uri {
        assertTrue(Fenteno.handleDeeplink(Uri.parse("myapp://ply/presentations/pres_web_checkout")))
        val screen = Robolectric.buildActivity(PLYFlowActivity::class.java, nextStarted()).setup().get()
        // The button text shows only once the screen has loaded, so it is polled.
        assertTrue(FentenoTestKit.idleUntil { DeeplinkTestKit.findText(screen.window.decorView, "Pay on the web") != null })
        DeeplinkTestKit.findText(screen.window.decorView, "Pay on the web")!!.performClick()
        // Tapping the button starts an ACTION_VIEW intent whose data is the checkout page.
        val page = nextStarted()
        assertEquals(Intent.ACTION_VIEW, page?.action)
        return page!!.data!!
    }
}
