package io.fenteno.internal.contracts

import androidx.annotation.RestrictTo
import io.fenteno.ext.LogLevel

/**
 * Read-only view of the host's log configuration.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface DiagnosticsHostPort {

    /** Whether SDK logs should be forwarded to Android Logcat. */
    public val logcatEnabled: Boolean

    /** Active global log level. */
    public val logLevel: LogLevel

    /** Whether SDK logs should be recorded. */
    public val recordLogs: Boolean

    /**
     * PortHolder starts with this value, so reads made before a real port is set get fixed
     * fallbacks instead of failing.
     */
    public companion object {
        /**
         * Default — used before the real implementation is wired.
         */
        public val noOp: DiagnosticsHostPort = NoOpDiagnosticsHostPort
    }
}
