package io.fenteno.managers

import io.fenteno.ext.LogLevel
import io.fenteno.ext.Fenteno
import io.fenteno.internal.contracts.DiagnosticsHostPort

/**
 * Exposes the Fenteno host settings (logcat flag / log level / recordLogs)
 * through the [DiagnosticsHostPort] contract.
 */
internal object PLYManagerDiagnosticsHostAdapter : DiagnosticsHostPort {
    /**
     * These getters read Fenteno on every access, so later changes to host settings take effect
     * without rebuilding this adapter.
     */
    override val logcatEnabled: Boolean get() = Fenteno.logcatEnabled
    override val logLevel: LogLevel get() = Fenteno.logLevel
    override val recordLogs: Boolean get() = Fenteno.recordLogs
}
