package io.fenteno.internal.contracts

import androidx.annotation.RestrictTo

/**
 * What the network layer reads from the SDK's configuration.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface NetworkConfigurationPort {

    /** The app's API key, or null before the SDK is built. */
    public val apiKey: String?

    public companion object {
        /**
         * Default — used before the real implementation is wired: no API key.
         */
        public val noOp: NetworkConfigurationPort = object : NetworkConfigurationPort {
            override val apiKey: String?
                get() {
                    warnPortAccessedBeforeWiring("NetworkConfigurationPort.apiKey")
                    return null
                }
        }
    }
}
