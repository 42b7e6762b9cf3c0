/*
 * Models deep links as a sealed hierarchy, so a when over them can be exhaustive. Every variant
 * must supply source, while most other fields default to null, empty collections or the default
 * display mode.
 */
package io.fenteno.ext

import io.fenteno.common.ExcludeGenerated
import io.fenteno.ext.presentation.PLYPresentationDisplayMode

@ExcludeGenerated
sealed class PLYDeepLink {
    abstract val source: String;

    /**
     * source follows defaulted parameters and has no default of its own. Callers that skip eventId
     * or campaignIds must therefore pass source by name.
     */
    @ExcludeGenerated
    public class Event(val eventId: String? = null,
                public val campaignIds: List<String> = listOf(),
                override val source: String
    ) : PLYDeepLink();

    /**
     * Mirrors Event and adds optional custom properties, which are internal and not visible to SDK
     * clients.
     */
    @ExcludeGenerated
    public class CustomEvent(val eventId: String? = null,
                       public val campaignIds: List<String> = listOf(),
                       override val source: String,
                       internal val customEventProperties: Map<String, Any>? = null,
    ) : PLYDeepLink()

    @ExcludeGenerated
    class Presentation(val presentationId: String? = null,
                       val placementId: String? = null,
                       val productId: String? = null,
                       val planId: String? = null,
                       val displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT,
                       public val query: Map<String, String> = mapOf(),
                       override val source: String): PLYDeepLink()

    class UpdateBilling(override val source: String) : PLYDeepLink() {
        /**
         * intentUrl is the same for every instance; only source varies.
         */
        public val intentUrl: String = "https://play.google.com/store/paymentmethods"
    }

    class Flow(val flowId: String? = null,
               val displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT,
               override val source: String): PLYDeepLink()
}
