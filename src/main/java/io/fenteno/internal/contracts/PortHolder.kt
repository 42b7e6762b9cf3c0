package io.fenteno.internal.contracts

import android.content.Context

/**
 * Static `volatile` holder for the active port implementations.
 */
public object PortHolder {

    /**
     * Active [LoggerPort]. Defaults to [LoggerPort.noOp] until a real implementation is set.
     */
    @Volatile
    public var loggerPort: LoggerPort = LoggerPort.noOp

    /**
     * Active [DiagnosticsHostPort]. Defaults to [DiagnosticsHostPort.noOp] until a real
     * implementation is set.
     */
    @Volatile
    public var diagnosticsHostPort: DiagnosticsHostPort = DiagnosticsHostPort.noOp

    /**
     * Active [NetworkConfigurationPort]. Defaults to [NetworkConfigurationPort.noOp] until a
     * real implementation is set.
     */
    @Volatile
    public var networkConfiguration: NetworkConfigurationPort = NetworkConfigurationPort.noOp

    /**
     * Host application [Context]. Null until it is set.
     */
    @Volatile
    public var context: Context? = null

    /**
     * Active [StorageDependenciesPort]. Defaults to [StorageDependenciesPort.NoOp] until a real
     * implementation is set.
     */
    @Volatile
    public var storageDependencies: StorageDependenciesPort = StorageDependenciesPort.NoOp
}
