package io.fenteno.managers

import io.fenteno.ext.Attribute
import io.fenteno.ext.PLYLogger
import java.util.EnumMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the third-party integration ids the app set with `Fenteno.setAttribute(s)`. The analytics
 * interceptor sends each one under its [Attribute.header]; privacy clears them when third-party
 * integrations are refused.
 */
internal object PLYIntegrationManager {

    /**
     * The integration ids, by attribute. Concurrent because requests iterate it on OkHttp's
     * threads while the app writes it from its own.
     */
    val attributes: MutableMap<Attribute, String> = ConcurrentHashMap()

    /**
     * Adds or replaces the given ids; the other ids already set are kept.
     */
    fun setAttributes(newAttributes: EnumMap<Attribute, String>) {
        PLYLogger.d("Setting integration attributes: ${newAttributes.keys}")
        attributes.putAll(newAttributes)
    }
}
