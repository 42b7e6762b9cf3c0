package io.fenteno.models.presentation

import android.os.Parcelable
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.models.Flow
import java.util.UUID
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * Request describing which presentation to load and how to display it.
 *
 * Callbacks and custom-event properties are not parcelled; they come back as
 * `null` after the request is restored from a [android.os.Parcel].
 */
@Parcelize
data class PLYPresentationRequest(
    val placementId: String? = null,
    val presentationId: String? = null,
    val productId: String? = null,
    val planId: String? = null,
    val contentId: String? = null,
    val displayCloseButton: Boolean = true,
    val displayBackButton: Boolean = true,
    @IgnoredOnParcel
    val onLoaded: ((Boolean) -> Unit)? = null,
    @IgnoredOnParcel
    val onCloseRequested: (() -> Unit)? = null,
    val backgroundColor: String? = null,
    val progressColor: String? = null,
    val flowId: String? = null,
    val requestId: String? = null,
    // Opaque per-request identity; a fresh random token unless one is given.
    internal val viewToken: String = newViewToken(),
    val campaignIds: List<String> = emptyList(),
    val eventId: String? = null,
    // True when [eventId] comes from a custom event rather than a lifecycle event.
    internal val isCustomEvent: Boolean = false,
    // Custom-event properties kept with the request; not parcelled.
    @IgnoredOnParcel
    internal val customEventProperties: Map<String, Any>? = null,
    val flow: Flow? = null,
    val flowActionId: String? = null,
    /**
     * True when the presentation was resolved by evaluating a flow's
     * conditional action. Defaults to false.
     */
    val isConditionalFlowAction: Boolean = false,
    val displayMethod: PresentationDisplayMethod? = null,
    /**
     * Free-form query-style attributes attached to the request. Empty by default.
     */
    val queryOptions: Map<String, String> = emptyMap(),
    // Already loaded presentation carried along with the request, if any.
    val previousPresentation: PLYPresentationBase.Loaded? = null,
    /**
     * @property displayModeOverride optional override of the presentation's display mode.
     */
    val displayModeOverride: String? = null,
    /** Colour of the close button while the presentation loads (`#AARRGGBB`). */
    val closeButtonColor: String? = null,
) : Parcelable {
    /**
     * Declared in the body, so it is left out of equals, hashCode and toString, and copy()
     * produces an instance where it is null again. It is also not parcelled, so it is null after
     * the request is restored.
     */
    @IgnoredOnParcel
    internal var cachedPresentationId: String? = null

    /**
     * Internal result callback. Not part of the data-class identity and never parcelled.
     */
    @IgnoredOnParcel
    internal var resultHandler: ((PLYPresentationOutcome) -> Unit)? = null

    companion object {
        const val VIEW_TOKEN_ARGUMENT = "viewToken"

        /**
         * Called once per constructor call that doesn't pass a token. copy() reuses the existing
         * viewToken, so copies share it. Since viewToken is parcelled, it survives restore. The
         * result is a 36-character UUID string in 8-4-4-4-12 hex form.
         */
        fun newViewToken(): String = UUID.randomUUID().toString()
    }
}
