/*
 * Tests how the SDK's screens handle action interceptors and failures of fetching a placement,
 * using real flow activities under Robolectric. Each test starts the SDK against a new backend.
 * Its store records the vendor id of every plan a purchase reaches and returns null instead of a
 * receipt. A logger collects every message so tests can assert on warnings. Tests display a
 * placement, launch the activity the SDK started, tap its texts, and then check the callbacks, the
 * recorded payments, the backend's request log and the headers it received.
 */
package io.fenteno.presentation

import android.os.Looper
import io.fenteno.FentenoTestKit
import io.fenteno.FentenoTestKit.app
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYInterceptResult
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYLogging
import io.fenteno.ext.PLYMessage
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPresentationState
import io.fenteno.ext.presentation.display
import io.fenteno.models.PLYError
import io.fenteno.presentation.Screens.find
import io.fenteno.presentation.Screens.implementedMethods
import io.fenteno.presentation.Screens.launchFlowStep
import io.fenteno.presentation.Screens.tap
import io.fenteno.stubs.FentenoBackendStandIn
import io.fenteno.stubs.GoogleStore
import kotlinx.coroutines.CompletableDeferred
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Interceptors and the error paths of fetching and showing screens. */
@RunWith(RobolectricTestRunner::class)
class PresentationBranchesTest {
    /**
     * JUnit builds one test instance per test, so each test gets its own started backend; tearDown
     * closes it.
     */
    private val backend = FentenoBackendStandIn().start()
    /**
     * Vendor ids of the plans that reached the store, in order. An empty list proves that no
     * purchase ran.
     */
    private val payments = CopyOnWriteArrayList<String>()
    private val logs = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        // The user never pays: a purchase that runs reaches the store and is cancelled there.
        assertNull(FentenoTestKit.start(backend, store = GoogleStore { plan, _ -> payments += plan.vendorId!!; null }))
        // Closes screens left open by an earlier test, so `launchFlowStep` reads only this test's
        // started activities.
        Screens.closeAll()
        PLYLogger.addLogger(object : PLYLogging {
            override fun messageLogged(message: PLYMessage) { logs += message.message }
        })
    }

    @After
    fun tearDown() {
        // Loggers go first so teardown messages don't land in `logs`. Screens are closed while the
        // SDK still runs, then the SDK, then the backend, and `settle` last.
        PLYLogger.removeAllLoggers()
        Screens.closeAll()
        Fenteno.close()
        backend.close()
        FentenoTestKit.settle()
    }

    @Test
    fun interceptorsSeeTheActionAndHandleItOrLetItRunUntilRemoved() {
        val seen = mutableListOf<Pair<String?, String?>>()
        // A Purchase interceptor that answers SUCCESS at once, so the SDK treats the purchase as
        // handled and never calls the store.
        Fenteno.interceptAction<PLYPresentationAction.Purchase> { info, action ->
            seen += info.presentation?.screenId to action.plan.vendorId
            PLYInterceptResult.SUCCESS
        }
        // Answers for successive Close taps. The first gets SUCCESS and the screen stays open. The
        // second gets NOT_HANDLED and the SDK closes it. A third tap would make `removeFirst`
        // throw.
        val closeAnswers = ArrayDeque(listOf(PLYInterceptResult.SUCCESS, PLYInterceptResult.NOT_HANDLED))
        Fenteno.interceptAction(PLYPresentationAction.Close::class.java) { _, _, completion ->
            completion(closeAnswers.removeFirst())
        }
        Fenteno.display(app, "onboarding") {}
        val screen = launchFlowStep("Monthly")
        // Registering interceptors changes the X-IMPLEMENTED-METHODS header that the placement
        // request carries.
        assertTrue(implementedMethods(backend, "for_placement/onboarding").containsAll(listOf("INTERCEPTOR_PURCHASE", "INTERCEPTOR_CLOSE")))

        tap(screen, "Monthly")
        assertEquals(listOf("onboarding_paywall" to "premium_monthly"), seen)
        // A handled purchase leaves the store untouched and the Monthly button enabled again.
        assertTrue(payments.isEmpty() && find(screen, "Monthly").isEnabled)

        Fenteno.removeActionInterceptor<PLYPresentationAction.Purchase>()
        tap(screen, "Monthly")
        // With the Purchase interceptor removed, the same tap reaches the store. The Close
        // interceptor is still in place.
        assertTrue(FentenoTestKit.idleUntil { payments == listOf("premium_monthly") })
        assertEquals(1, seen.size)

        tap(screen, "Close")
        assertFalse(screen.isFinishing)
        tap(screen, "Close")
        assertTrue(screen.isFinishing)

        // After all interceptors are removed, the next placement request advertises no
        // INTERCEPTOR_ entry.
        Fenteno.removeAllActionInterceptors()
        Fenteno.display(app, "lifetime")
        launchFlowStep("À vie")
        assertTrue(implementedMethods(backend, "for_placement/lifetime").none { it.startsWith("INTERCEPTOR_") })
    }

    @Test
    fun anInterceptorThatThrowsFailsTheActionAndOneThatHangsIsReportedAfterTenSeconds() {
        val answer = CompletableDeferred<PLYInterceptResult>()
        // A throwing interceptor must fail only the action: the Restore button comes back enabled
        // and the log names the interceptor.
        Fenteno.interceptAction<PLYPresentationAction.Restore> { _, _ -> throw IllegalStateException("app crashed") }
        // This interceptor suspends until `answer` is completed, so the purchase stays pending.
        Fenteno.interceptAction<PLYPresentationAction.Purchase> { _, _ -> answer.await() }
        Fenteno.display(app, "onboarding") {}
        val screen = launchFlowStep("Monthly")

        tap(screen, "Restore")
        assertTrue(find(screen, "Restore").isEnabled)
        assertTrue(logs.any { "Interceptor for restore threw" in it })

        tap(screen, "Monthly")
        assertFalse(find(screen, "Monthly").isEnabled)
        // Advances the paused main looper by ten seconds and runs the delayed tasks due by then,
        // including the timer that logs the hang.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(logs.any { "Interceptor for action purchase has not resumed after 10s" in it })
        // NOT_HANDLED hands the action back to the SDK, so the pending purchase goes on to the
        // store.
        answer.complete(PLYInterceptResult.NOT_HANDLED)
        assertTrue(FentenoTestKit.idleUntil { payments == listOf("premium_monthly") })
    }

    @Test
    fun anUnknownPlacementEndsTheDslInErrorWithoutAScreen() {
        // A DSL presentation for a placement the backend doesn't have.
        val prepared = PLYPresentationBase { placementId = "nowhere" }
        var presented: PLYError? = null
        prepared.onPresented = { _, error -> presented = error }
        var outcome: PLYPresentationOutcome? = null
        prepared.display(app, presentation = {}) { outcome = it }

        assertTrue(FentenoTestKit.idleUntil { outcome != null })
        // The cast fails the test unless the state ended as Error.
        val error = (prepared.state.value as PLYPresentationState.Error).error
        assertEquals(404, (error as PLYError.Network).statusCode)
        assertEquals(error, outcome!!.error)
        // The same error reaches the state, the outcome and `onPresented`, and no activity is
        // started.
        assertEquals(error, presented)
        assertNull(outcome!!.presentation)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun a521AnswerShowsTheLastPresentationFetched() {
        Fenteno.display(app, "onboarding") {}
        tap(launchFlowStep("Monthly"), "Close")
        // Builds the exact request string for the lifetime placement from the logged onboarding
        // request, so `failNext` matches what the SDK will send.
        val lifetime = backend.requests.last { it.endsWith("for_placement/onboarding") }.replace("onboarding", "lifetime")
        // Only the next lifetime request fails, with 521 and WEB_SERVER_DOWN.
        backend.failNext(lifetime, 1, 521, "WEB_SERVER_DOWN")

        var outcome: PLYPresentationOutcome? = null
        Fenteno.display(app, "lifetime") { outcome = it }
        val screen = launchFlowStep("Monthly")
        tap(screen, "Close")

        // Exactly one lifetime request was sent, so the 521 answer was not retried. Instead, the
        // onboarding screen fetched earlier was shown.
        assertEquals(1, backend.requests.count { it == lifetime })
        assertEquals("onboarding_paywall", outcome?.presentation?.screenId)
    }
}
