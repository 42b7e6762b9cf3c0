package io.fenteno.telemetry

import android.content.Context
import io.fenteno.internal.contracts.PortHolder

// Host-app context source for a controller built without one.
internal object DefaultContextProvider : () -> Context? {
    /**
     * Read on every call, so a context wired into [PortHolder] after the controller was built is
     * still picked up; null until the SDK has a context.
     */
    override fun invoke(): Context? = PortHolder.context
}
