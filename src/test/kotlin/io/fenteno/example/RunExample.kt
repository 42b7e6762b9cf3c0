package io.fenteno.example

import android.content.Context
import io.fenteno.FentenoTestKit
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs an example app of example/ under Robolectric, the SDK's host: `-Dexample=ExampleApp` (the
 * default) or the name of another class there with a `(Context)` constructor and a
 * `run(done: () -> Unit)` method. The main looper runs until the example calls `done`.
 */
@RunWith(RobolectricTestRunner::class)
class RunExample {

    @Test
    fun run() {
        val name = System.getProperty("example")?.takeIf { it.isNotBlank() } ?: "ExampleApp"
        val className = if ('.' in name) name else "io.fenteno.example.$name"
        val example = Class.forName(className).getConstructor(Context::class.java).newInstance(FentenoTestKit.app)
        var done = false
        val finish: () -> Unit = { done = true }
        example.javaClass.getMethod("run", Function0::class.java).invoke(example, finish)
        assertTrue("$name did not finish", FentenoTestKit.idleUntil(120_000) { done })
    }
}
