package io.fenteno.example

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import io.fenteno.ext.Fenteno
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYRunningMode
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.display
import io.fenteno.stubs.FentenoBackendStandIn
import io.fenteno.stubs.GoogleStore
import io.fenteno.views.flows.PLYFlowActivity
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * A small app using the SDK: it builds Fenteno with its API key, the stand-in Google Play store
 * and the stand-in backend (through `proxy`), starts it, and prints what its calls return.
 *
 * Everything the SDK answers arrives on the main thread; [run] calls `done` after the last answer,
 * so the host (an Android app, or Robolectric) keeps its main looper running until then.
 */
class ExampleApp(private val context: Context) {

    private val backend = FentenoBackendStandIn().start()

    fun run(done: () -> Unit) {
        Fenteno.Builder(context)
            .apiKey(API_KEY)
            .stores(listOf(GoogleStore()))
            .runningMode(PLYRunningMode.Full)
            .logLevel(LogLevel.INFO)
            .proxy(backend.baseUrl)
            .build()

        Fenteno.start { error ->
            println("start: ${error?.message ?: "ok"}; isStarted() = ${Fenteno.isStarted()}")
            if (error != null) return@start finish(done)
            println("anonymousUserId = ${Fenteno.anonymousUserId}, isAnonymous() = ${Fenteno.isAnonymous()}")

            val writes = listOf(
                Fenteno.setUserAttribute("favorite_color", "blue"),
                Fenteno.incrementUserAttribute("level_count", 2),
            )
            MainScope().launch {
                writes.awaitAll()
                Fenteno.allProducts(
                    onSuccess = { products ->
                        products.forEach { product ->
                            println("product ${product.vendorId}: ${product.plans.map { it.vendorId }}")
                        }
                        println("user attributes = ${Fenteno.userAttributes()}")
                        println("built-in attributes = ${Fenteno.getBuiltInAttributes().keys}")
                        login(done)
                    },
                    onError = { println("allProducts failed: ${it.message}"); finish(done) },
                )
            }
        }
    }

    private fun login(done: () -> Unit) {
        Fenteno.userLogin("example-user") { transferred ->
            println("userLogin: purchases transferred = $transferred, isAnonymous() = ${Fenteno.isAnonymous()}")
            Fenteno.userSubscriptions(
                invalidateCache = true,
                onSuccess = { subscriptions ->
                    println("active subscriptions = ${subscriptions.map { it.plan.vendorId }}")
                    purchase(done)
                },
                onError = { println("userSubscriptions failed: ${it.message}"); finish(done) },
            )
        }
    }

    /**
     * Tries to buy the monthly plan and prints how it ended: the stand-in store's user doesn't
     * pay, so it ends as cancelled. A purchase opens over an activity; Robolectric, this example's
     * host, builds one.
     */
    private fun purchase(done: () -> Unit) {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Fenteno.plan("premium_monthly", onSuccess = { plan ->
            if (plan == null) return@plan finish(done)
            Fenteno.purchase(
                activity, plan,
                onSuccess = { println("purchase: bought ${it?.vendorId}"); display(done) },
                onError = { println("purchase: ${it.message}"); display(done) },
            )
        }, onError = { println("plan failed: ${it.message}"); finish(done) })
    }

    /**
     * Shows the screen of the "onboarding" placement and prints its outcome once it is closed. The
     * SDK starts its screen activity, which the host launches as Android would (Robolectric here);
     * once the screen is on display the example closes it with closeAllScreens().
     */
    private fun display(done: () -> Unit) {
        PLYPresentationBase {
            placementId = "onboarding"
            onPresented = { loaded, error ->
                println("display: showing ${loaded?.screenId}${error?.let { ", error ${it.message}" } ?: ""}")
                Fenteno.closeAllScreens()
            }
        }.display(context, presentation = {
            // The SDK starts the screen's activity right after this call.
            Handler(Looper.getMainLooper()).post {
                shadowOf(context as Application).nextStartedActivity
                    ?.let { Robolectric.buildActivity(PLYFlowActivity::class.java, it).setup() }
            }
        }) { outcome ->
            println("display: closed ${outcome.presentation?.screenId}, reason ${outcome.closeReason}, error ${outcome.error?.message}")
            finish(done)
        }
    }

    private fun finish(done: () -> Unit) {
        Fenteno.close()
        println("closed; isStarted() = ${Fenteno.isStarted()}")
        backend.close()
        done()
    }

    companion object {
        /** The API key the stand-in backend's data file accepts. */
        const val API_KEY = "fenteno-test-key"
    }
}
