/*
 * Tests each job of the SDK's screens through its public API: displaying a placement, default
 * dismissal, errors, the DSL's preload and state, tapped actions, purchase and restore, content
 * ids, client presentations, flows with an app-provided step, and theming. Each test calls `start`
 * with the store it needs. `start` also closes leftover screens and attaches the shared logger.
 * The test then launches the activity the SDK started and reads or taps its texts with the Screens
 * helpers. tearDown puts back the global handlers, provider and theme mode that tests change, then
 * stops the SDK and the backend.
 */
package io.fenteno.presentation

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import io.fenteno.FentenoTestKit
import io.fenteno.FentenoTestKit.app
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYLogging
import io.fenteno.ext.PLYMessage
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPresentationState
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.ext.presentation.PLYPurchaseResult
import io.fenteno.ext.presentation.display
import io.fenteno.ext.presentation.preload
import io.fenteno.managers.PLYContentIdManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.presentation.Screens.eventNames
import io.fenteno.presentation.Screens.find
import io.fenteno.presentation.Screens.implementedMethods
import io.fenteno.presentation.Screens.launchFlowStep
import io.fenteno.presentation.Screens.nextStarted
import io.fenteno.presentation.Screens.tap
import io.fenteno.presentation.Screens.texts
import io.fenteno.stubs.FentenoBackendStandIn
import io.fenteno.stubs.GoogleStore
import io.fenteno.views.presentation.PLYThemeMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** One test per job of the SDK's screens, through Fenteno's public API against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PresentationJobsTest {
    private val backend = FentenoBackendStandIn().start()
    /**
     * Every logged message; the action test uses it to check the SDK's warnings.
     */
    private val logs = CopyOnWriteArrayList<String>()
    /**
     * Kept as a field so `start` attaches this exact instance and every message lands in `logs`.
     */
    private val logger = object : PLYLogging {
        override fun messageLogged(message: PLYMessage) { logs += message.message }
    }

    private fun start(store: GoogleStore = GoogleStore()) {
        // A non-null result from `start` fails the test at once.
        assertNull(FentenoTestKit.start(backend, store = store))
        Screens.closeAll()
        PLYLogger.addLogger(logger)
    }

    @After
    fun tearDown() {
        // These settings are changed by individual tests. They are put back to their defaults so
        // the next test starts from them.
        Fenteno.setDefaultPresentationDismissHandler(null)
        Fenteno.setCustomScreenProvider(null)
        Fenteno.setThemeMode(PLYThemeMode.SYSTEM)
        PLYLogger.removeAllLoggers()
        Screens.closeAll()
        Fenteno.close()
        backend.close()
        FentenoTestKit.settle()
    }

    @Test
    fun displayShowsThePlacementsTextsAndPlansAndClosingHandsTheOutcomeToTheCallback() {
        start()
        val outcomes = mutableListOf<PLYPresentationOutcome>()
        Fenteno.display(app, "onboarding") { outcomes += it }
        val screen = launchFlowStep("Monthly")

        assertTrue(texts(screen).containsAll(listOf("Restore", "Close")))
        // The regex accepts either decimal separator, so the check holds whichever locale formats
        // the price.
        assertTrue(texts(screen).any { it.matches(Regex("Monthly .*0[.,]00")) })
        assertTrue(texts(screen).any { it.matches(Regex("Yearly .*0[.,]00")) })
        tap(screen, "Close")

        assertTrue(screen.isFinishing)
        val outcome = outcomes.single()
        assertEquals("onboarding_paywall", outcome.presentation?.screenId)
        // Tapping the screen's Close gives the ACTION reason and no error.
        assertEquals(PLYCloseReason.ACTION, outcome.closeReason)
        assertNull(outcome.error)
    }

    @Test
    fun withoutACallbackTheDefaultDismissHandlerGetsTheOutcome() {
        start()
        val outcomes = mutableListOf<PLYPresentationOutcome>()
        Fenteno.setDefaultPresentationDismissHandler { outcomes += it }
        Fenteno.display(app, "onboarding")
        val screen = launchFlowStep("Monthly")
        // Setting a default dismiss handler is advertised in the placement request's
        // X-IMPLEMENTED-METHODS header.
        assertTrue("DEFAULT_PRESENTATION_DISMISSED_HANDLER" in implementedMethods(backend, "for_placement/onboarding"))

        @Suppress("DEPRECATION")
        screen.onBackPressed()
        // The wait's result is not checked here; `single()` below fails if no outcome arrived.
        FentenoTestKit.idleUntil { outcomes.isNotEmpty() }

        // Leaving with the back button gives the BACK reason, delivered to the default handler
        // because `display` got no callback.
        assertEquals(PLYCloseReason.BACK, outcomes.single().closeReason)
        assertEquals("onboarding_paywall", outcomes.single().presentation?.screenId)
    }

    @Test
    fun anUnknownPlacementGivesAnOutcomeCarryingTheError() {
        start()
        var outcome: PLYPresentationOutcome? = null
        Fenteno.display(app, "nowhere") { outcome = it }

        assertTrue(FentenoTestKit.idleUntil { outcome != null })
        // The cast fails the test unless the error is a network error, here the backend's 404.
        assertEquals(404, (outcome!!.error as PLYError.Network).statusCode)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun theDslPreloadsAndDisplaysAndItsStateEndsClosed() {
        start()
        val prepared = PLYPresentationBase { placementId = "onboarding"; displayCloseButton = false }
        var loaded: PLYPresentationBase.Loaded? = null
        // Preloading fetches the placement without showing it. The callback's first argument is
        // the loaded presentation.
        prepared.preload { l, _ -> loaded = l }
        assertTrue(FentenoTestKit.idleUntil { loaded != null })
        // After preload, the state is Ready before `display` is called.
        assertEquals(PLYPresentationState.Ready, prepared.state.value)
        assertEquals("onboarding_paywall", loaded!!.screenId)

        var outcome: PLYPresentationOutcome? = null
        prepared.display(app, presentation = {}) { outcome = it }
        val screen = launchFlowStep("Monthly")
        // With `displayCloseButton` off, exactly one text reads Close rather than two.
        assertEquals(1, texts(screen).count { it == "Close" })
        tap(screen, "Close")

        assertEquals(PLYCloseReason.ACTION, outcome?.closeReason)
        // The DSL's state ends as Closed and carries the same reason the outcome got.
        assertEquals(PLYPresentationState.Closed(PLYCloseReason.ACTION), prepared.state.value)
    }

    @Test
    fun theScreensActionsRunWhenTapped() {
        start()
        var outcome: PLYPresentationOutcome? = null
        Fenteno.display(app, "actions") { outcome = it }
        val screen = launchFlowStep("Log in")

        // The checks run in list order. Those that call `launchFlowStep` or `nextStarted` take the
        // activity the tap started, so no started intent is left for a later check.
        val checks: List<Pair<String, () -> Unit>> = listOf(
            "Log in" to { assertTrue(logs.any { "Login" in it && "no interceptor" in it }) },
            "Terms" to {
                // Terms must start an ACTION_VIEW intent for the terms address rather than a flow
                // step.
                val intent = nextStarted()!!
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertEquals("https://example.com/terms", intent.dataString)
            },
            "Lifetime" to { launchFlowStep("À vie") },
            "Level up" to { launchFlowStep("Level up!") },
            "Promo code" to { assertTrue(logs.any { "no promo code page" in it }); assertNull(nextStarted(300)) },
            "Track" to {
                // Custom events leave in batches, so this waits up to twenty seconds for
                // `article_read` to reach the backend.
                assertTrue(FentenoTestKit.idleUntil(20_000) { "article_read" in eventNames(backend.customEvents) })
            },
        )
        checks.forEach { (label, check) ->
            tap(screen, label)
            check()
            // After each action the tapped button must be enabled again. The label in the message
            // names the one that stayed disabled.
            assertTrue("$label is usable again", FentenoTestKit.idleUntil { find(screen, label).isEnabled })
        }

        tap(screen, "Close all")
        assertTrue(screen.isFinishing)
        assertEquals(PLYCloseReason.ACTION, outcome?.closeReason)
    }

    @Test
    fun purchaseAndRestoreReachTheStoreAndCloseTheScreenWithTheirResult() {
        val bought = mutableListOf<String>()
        start(GoogleStore { plan, _ ->
            bought += plan.vendorId!!
            // The receipt's token counts the purchases made so far, so the first is `token-1`.
            PLYPurchaseReceipt(plan.store_product_id!!, "token-${bought.size}", plan.basePlanId)
        })
        val outcomes = mutableListOf<PLYPresentationOutcome>()
        Fenteno.display(app, "onboarding") { outcomes += it }
        var screen = launchFlowStep("Monthly")
        tap(screen, "Monthly")
        assertTrue(FentenoTestKit.idleUntil { outcomes.isNotEmpty() })
        assertEquals(listOf("premium_monthly"), bought)
        // A purchase made on the screen closes it with the PURCHASE reason. The outcome carries
        // the result and the plan bought.
        assertEquals(PLYPurchaseResult.PURCHASED, outcomes.last().purchaseResult)
        assertEquals("premium_monthly", outcomes.last().plan?.vendorId)
        assertEquals(PLYCloseReason.PURCHASE, outcomes.last().closeReason)
        assertTrue(screen.isFinishing)

        Fenteno.display(app, "onboarding") { outcomes += it }
        screen = launchFlowStep("Restore")
        tap(screen, "Restore")
        assertTrue(FentenoTestKit.idleUntil { outcomes.size == 2 })
        // Restore closes the screen as well, with the RESTORED result.
        assertEquals(PLYPurchaseResult.RESTORED, outcomes.last().purchaseResult)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aContentIdGoesWithThePurchaseMadeOnItsScreenOnly() {
        // Tokens are built from the vendor id, so each plan's purchase can be looked up by a known
        // token.
        start(GoogleStore { plan, _ -> PLYPurchaseReceipt(plan.store_product_id!!, "token-${plan.vendorId}", plan.basePlanId) })
        var outcome: PLYPresentationOutcome? = null
        PLYPresentationBase { placementId = "onboarding"; contentId = "article-1" }.display(app) { outcome = it }
        tap(launchFlowStep("Monthly"), "Monthly")
        assertTrue(FentenoTestKit.idleUntil { outcome != null })
        // The content id given to the DSL is stored against the token of the purchase made on its
        // screen.
        assertEquals("article-1", PLYContentIdManager.getForPurchaseToken("token-premium_monthly"))

        var yearly: PLYPlan? = null
        Fenteno.plan("premium_yearly", { yearly = it }, {})
        assertTrue(FentenoTestKit.idleUntil { yearly != null })
        var bought = false
        // A purchase made directly through the API, outside the screen, needs an activity of its
        // own.
        Fenteno.purchase(Robolectric.buildActivity(Activity::class.java).setup().get(), yearly!!, onSuccess = { bought = true })
        assertTrue(FentenoTestKit.idleUntil { bought })

        // That purchase's token has no content id, so the id was not carried past its screen.
        assertNull(PLYContentIdManager.getForPurchaseToken("token-premium_yearly"))
    }

    @Test
    fun clientPresentationsAreReportedDisplayedAndClosed() {
        start()
        var loaded: PLYPresentationBase.Loaded? = null
        PLYPresentationBase { placementId = "client" }.preload { l, _ -> loaded = l }
        assertTrue(FentenoTestKit.idleUntil { loaded != null })
        // The client placement preloads as a CLIENT presentation, which the app shows itself.
        assertEquals(PLYPresentationType.CLIENT, loaded!!.type)

        // The app reports showing and closing the presentation. These calls produce the viewed and
        // closed events checked below.
        Fenteno.clientPresentationDisplayed(loaded!!)
        Fenteno.clientPresentationClosed(loaded!!)

        // Events leave in batches, after the batch interval (a second) and up to five seconds' jitter.
        assertTrue(eventNames(backend.events).toString(), FentenoTestKit.idleUntil(20_000) {
            eventNames(backend.events, "client_paywall").containsAll(listOf("PRESENTATION_VIEWED", "PRESENTATION_CLOSED"))
        })
        // A client presentation starts no SDK activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aFlowsStepsOpenOneAfterAnotherAndTheAppProvidesItsOwnStep() {
        start()
        val asked = mutableListOf<String>()
        // Holds the callback the provider was given, so the test can move the flow on later, as
        // the app's own view would.
        var moveOn: ((String?) -> Unit)? = null
        // The provider is asked only for steps the app supplies. It returns the view shown inside
        // the flow activity.
        Fenteno.setCustomScreenProvider { context, screenId, onAction ->
            asked += screenId
            moveOn = onAction
            TextView(context).apply { text = "Survey" }
        }
        var outcome: PLYPresentationOutcome? = null
        PLYPresentationBase { flowId = "onboarding_flow" }.display(app, presentation = {}) { outcome = it }

        val welcome = launchFlowStep("Welcome")
        tap(welcome, "Personalize")
        val survey = launchFlowStep("Survey")
        assertEquals(listOf("app_survey"), asked)
        // Passing "next" to the callback moves the flow to its next step, the offer.
        moveOn!!("next")
        val offer = launchFlowStep("Premium")
        // Earlier steps stay open while the flow goes on.
        assertFalse(welcome.isFinishing || survey.isFinishing)

        // Closing all screens finishes every step and ends the flow with the PROGRAMMATIC reason.
        Fenteno.closeAllScreens()
        assertTrue(FentenoTestKit.idleUntil { outcome != null })
        assertTrue(welcome.isFinishing && survey.isFinishing && offer.isFinishing)
        assertEquals(PLYCloseReason.PROGRAMMATIC, outcome!!.closeReason)
    }

    @Test
    fun theThemeModeIsSentAndDarkAssetsAreShownWithResolvedTextAndLinks() {
        start()
        // The greeting checked below shows this attribute's value.
        Fenteno.setUserAttribute("name", "Ada")
        Fenteno.setThemeMode(PLYThemeMode.DARK)
        Fenteno.display(app, "onboarding")
        val screen = launchFlowStep("Monthly")

        // The theme mode is sent in the placement request's X-IMPLEMENTED-METHODS header.
        assertTrue("THEME_MODE_DARK" in implementedMethods(backend, "for_placement/onboarding"))
        assertTrue(FentenoTestKit.idleUntil { "GET /assets/header_dark.png" in backend.requests })
        // Only the dark header asset is fetched, never the light one.
        assertTrue("GET /assets/header.png" !in backend.requests)
        assertEquals("Hi Ada, go premium", find(screen, "Hi").text.toString())
        val terms = find(screen, "Read the")
        assertEquals("Read the terms", terms.text.toString())
        // The terms text keeps a single clickable span for its link.
        assertEquals(1, (terms.text as Spanned).getSpans(0, terms.text.length, ClickableSpan::class.java).size)
    }
}
