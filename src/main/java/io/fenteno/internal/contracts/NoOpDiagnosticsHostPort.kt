/*
 * Default DiagnosticsHostPort, exposed as DiagnosticsHostPort.noOp and held by PortHolder until
 * replaced; every getter passes its own qualified name to warnPortAccessedBeforeWiring, then
 * returns a fixed value.
 */
package io.fenteno.internal.contracts

import io.fenteno.ext.LogLevel

internal object NoOpDiagnosticsHostPort : DiagnosticsHostPort {
    override val logcatEnabled: Boolean
        get() {
            warnPortAccessedBeforeWiring("DiagnosticsHostPort.logcatEnabled")
            return true
        }
    override val logLevel: LogLevel
        get() {
            warnPortAccessedBeforeWiring("DiagnosticsHostPort.logLevel")
            return LogLevel.ERROR
        }
    override val recordLogs: Boolean
        get() {
            warnPortAccessedBeforeWiring("DiagnosticsHostPort.recordLogs")
            return false
        }
}
