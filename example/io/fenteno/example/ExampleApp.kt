package io.fenteno.example

import android.content.Context
import io.fenteno.ext.Fenteno
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYRunningMode
import io.fenteno.stubs.FentenoBackendStandIn
import io.fenteno.stubs.GoogleStore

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

            Fenteno.setUserAttribute("favorite_color", "blue")
            Fenteno.incrementUserAttribute("level_count", 2)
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

    private fun login(done: () -> Unit) {
        Fenteno.userLogin("example-user") { transferred ->
            println("userLogin: purchases transferred = $transferred, isAnonymous() = ${Fenteno.isAnonymous()}")
            Fenteno.userSubscriptions(
                invalidateCache = true,
                onSuccess = { subscriptions ->
                    println("active subscriptions = ${subscriptions.map { it.plan.vendorId }}")
                    finish(done)
                },
                onError = { println("userSubscriptions failed: ${it.message}"); finish(done) },
            )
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
