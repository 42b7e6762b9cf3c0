/*
 * Checks how PLYLogger routes a message. Every message goes to each added PLYLogging listener,
 * into a recorded buffer when the host asks for recording, and to logcat only at or above the
 * host's level. A small Host stub supplies the level and the recording flag and is installed in
 * PortHolder before logging. tearDown removes the loggers and restores the no-op port, so other
 * tests do not see these settings.
 */
package io.fenteno.ext

import io.fenteno.internal.contracts.DiagnosticsHostPort
import io.fenteno.internal.contracts.PortHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PLYLoggerTest {

    /**
     * logcatEnabled is fixed to true, so whether a message reaches logcat depends only on the
     * level.
     */
    private class Host(override val logLevel: LogLevel, override val recordLogs: Boolean) : DiagnosticsHostPort {
        override val logcatEnabled = true
    }

    @After
    fun tearDown() {
        PLYLogger.removeAllLoggers()
        PortHolder.diagnosticsHostPort = DiagnosticsHostPort.noOp
    }

    @Test
    fun messagesReachLoggersAreRecordedAndOnlyThoseAtTheLevelReachLogcat() {
        PortHolder.diagnosticsHostPort = Host(LogLevel.WARN, recordLogs = true)
        val received = mutableListOf<PLYMessage>()
        PLYLogger.addLogger(object : PLYLogging {
            override fun messageLogged(message: PLYMessage) {
                received += message
            }
        })

        // With a throwable attached, the recorded line puts the throwable's message on a new line
        // after the text.
        PLYLogger.w("disk almost full", IllegalStateException("12 MB left"))
        // Below WARN: this reaches the listener and the buffer but not logcat.
        PLYLogger.d("cache hit")

        assertEquals(listOf("disk almost full", "cache hit"), received.map { it.message })
        assertEquals(LogLevel.WARN, received.first().logLevel)
        val logs = PLYLogger.retrieveLogs()
        assertTrue(logs.contains("WARN: disk almost full\n12 MB left"))
        assertTrue(logs.contains("DEBUG: cache hit"))
        val logcat = ShadowLog.getLogsForTag(PLYLogger.TAG).map { it.msg }
        assertTrue("disk almost full" in logcat)
        assertTrue("cache hit" !in logcat)
    }

    @Test
    fun nothingIsRecordedWhenRecordingIsOffAndTheBufferKeepsTheLast200() {
        PortHolder.diagnosticsHostPort = Host(LogLevel.DEBUG, recordLogs = false)
        // The buffer outlives each test, so the check compares against its earlier contents rather
        // than an empty list.
        val before = PLYLogger.retrieveLogs()
        PLYLogger.e("not kept")
        assertEquals(before, PLYLogger.retrieveLogs())

        PortHolder.diagnosticsHostPort = Host(LogLevel.DEBUG, recordLogs = true)
        repeat(205) { PLYLogger.i("line $it") }
        val logs = PLYLogger.retrieveLogs()
        assertEquals(200, logs.size)
        assertEquals("INFO: line 204", logs.last())
        assertEquals("INFO: line 5", logs.first())
    }
}
