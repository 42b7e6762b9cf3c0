package io.fenteno.ext.presentation

import android.content.Context
import android.os.Parcelable
import io.fenteno.common.fentenoScope
import io.fenteno.common.toPLYError
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.presentation.PLYPresentationDisplayController
import io.fenteno.models.Flow
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPresentationPlan
import io.fenteno.models.TriggeringEvent
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.models.PLYTransition
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.WriteWith

/**
 * A presentation (paywall screen) in one of its two stages:
 * - [Prepared]: what the app asked for, built with `PLYPresentationBase { … }` or [builder];
 *   `preload()` turns it into a [Loaded].
 * - [Loaded]: a presentation fetched from the backend, ready to [Loaded.display].
 *
 * Both publish their life cycle through [state] and call [onPresented] / [onDismissed].
 */
sealed class PLYPresentationBase {

    /**
     * Called once the screen is on display with the presentation, or with `null` and the error
     * when it could not be loaded or shown.
     */
    @IgnoredOnParcel
    var onPresented: ((loaded: Loaded?, error: PLYError?) -> Unit)? = null

    /**
     * Called with the outcome when the screen is dismissed. When null, the default dismiss handler
     * (`Fenteno.setDefaultPresentationDismissHandler`) is called instead.
     */
    @IgnoredOnParcel
    var onDismissed: ((PLYPresentationOutcome) -> Unit)? = null

    @IgnoredOnParcel
    private val mutableState = MutableStateFlow<PLYPresentationState>(PLYPresentationState.Idle)

    /** Current life-cycle state; see [PLYPresentationState]. The flow never completes. */
    val state: StateFlow<PLYPresentationState>
        get() = mutableState.asStateFlow()

    /** Publishes [newState] on [state]. */
    internal fun emitState(newState: PLYPresentationState) {
        mutableState.value = newState
    }

    companion object {
        /** A fresh [Builder]; `build()` gives the [Prepared] presentation. */
        @JvmStatic
        fun builder(): Builder = Builder()
    }

    /**
     * Describes the presentation to load and how to show it. Set at least [placementId],
     * [screenId] or [flowId]. Colours are ARGB ints.
     */
    class Builder internal constructor() {
        /** Placement whose presentation is loaded. */
        var placementId: String? = null

        /** Screen (presentation) loaded directly by its id. */
        var screenId: String? = null

        /** Flow whose first screen is loaded. */
        var flowId: String? = null

        /** Content id sent with purchases made from the screen. */
        var contentId: String? = null

        /** Local asset `templates/<template>` rendered instead of fetching (tests, previews). */
        var template: String? = null

        /** Whether the screen shows its close button. */
        var displayCloseButton: Boolean = true

        /** Whether the screen shows its back button. */
        var displayBackButton: Boolean = true

        /** Background colour shown while the screen loads. */
        var backgroundColor: Int? = null

        /** Colour of the progress indicator shown while the screen loads. */
        var progressColor: Int? = null

        /** Called when the user asks to close the screen, before it closes. */
        var onCloseRequested: (() -> Unit)? = null

        /** See [PLYPresentationBase.onPresented]. */
        var onPresented: ((loaded: Loaded?, error: PLYError?) -> Unit)? = null

        /** See [PLYPresentationBase.onDismissed]. */
        var onDismissed: ((PLYPresentationOutcome) -> Unit)? = null

        /** The [Prepared] presentation described by this builder. */
        fun build(): Prepared = Prepared(
            placementId = placementId,
            screenId = screenId,
            flowId = flowId,
            contentId = contentId,
            template = template,
            displayCloseButton = displayCloseButton,
            displayBackButton = displayBackButton,
            backgroundColor = backgroundColor,
            progressColor = progressColor,
            onCloseRequested = onCloseRequested,
        ).also {
            it.onPresented = onPresented
            it.onDismissed = onDismissed
        }
    }

    /**
     * A presentation described by the app and not fetched yet. `preload()` fetches it and
     * `display(context)` fetches and shows it; the display settings here override the backend's
     * on the resulting [Loaded].
     */
    class Prepared internal constructor(
        val placementId: String?,
        val screenId: String?,
        val flowId: String?,
        val contentId: String?,
        internal val template: String?,
        val displayCloseButton: Boolean,
        val displayBackButton: Boolean,
        val backgroundColor: Int?,
        val progressColor: Int?,
        val onCloseRequested: (() -> Unit)?,
    ) : PLYPresentationBase() {

        /**
         * Mirror subscription attached by [display]. Tracked so
         * that subsequent calls cancel the previous one.
         */
        @Volatile
        internal var stateMirrorJob: Job? = null

        /** The request that fetches this presentation. */
        internal fun toRequest(): PLYPresentationRequest = PLYPresentationRequest(
            placementId = placementId,
            presentationId = screenId,
            contentId = contentId,
            displayCloseButton = displayCloseButton,
            displayBackButton = displayBackButton,
            onCloseRequested = onCloseRequested,
            backgroundColor = backgroundColor?.let { String.format("#%08X", it) },
            progressColor = progressColor?.let { String.format("#%08X", it) },
            flowId = flowId,
        )
    }

    /**
     * A presentation fetched from the backend. Public ids are the console's ids; the `internal*`
     * ones are the backend's and are used in events and receipts.
     *
     * It is Parcelable because the display controller hands it to the flow activity in an intent;
     * the parcel copy loses every callback and [state], so the activity reports back through
     * `PLYFlowManager` and the original object receives the states.
     *
     * @property type what kind of presentation the backend answered; only NORMAL and FALLBACK are
     *   displayed by the SDK
     * @property request the request it was fetched with (carries the display settings)
     * @property displayMode the transition configured for the screen in the console
     * @property plans the plans the screen offers
     */
    @Parcelize
    data class Loaded(
        val type: PLYPresentationType,
        val screenId: String? = null,
        val placementId: String? = null,
        val requestId: String? = null,
        val contentId: String? = null,
        val audienceId: String? = null,
        val abTestId: String? = null,
        val abTestVariantId: String? = null,
        val campaignId: String? = null,
        internal val internalId: String? = null,
        internal val internalPlacementId: String? = null,
        internal val internalAudienceId: String? = null,
        internal val internalAbTestId: String? = null,
        internal val internalAbTestVariantId: String? = null,
        internal val internalCampaignId: String? = null,
        val language: String? = null,
        val triggeringEvent: TriggeringEvent? = null,
        val flow: Flow? = null,
        val displayMode: PLYTransition? = null,
        val plans: List<PLYPresentationPlan> = emptyList(),
        val metadata: @WriteWith<PresentationMetadataParceler> PLYPresentationMetadata? = null,
        val backgroundColor: String? = null,
        val displayCloseButton: Boolean = true,
        val displayBackButton: Boolean = true,
        val userBackgroundColor: Int? = null,
        val userProgressColor: Int? = null,
        @IgnoredOnParcel
        val onCloseRequested: (() -> Unit)? = null,
        val request: PLYPresentationRequest? = null,
    ) : PLYPresentationBase(), Parcelable {

        /**
         * Shows the presentation in the SDK's flow activity. [callback], when given, becomes
         * [onDismissed]. A presentation the SDK cannot show (CLIENT, DEACTIVATED) ends in the
         * Error state, and the error reaches [onPresented] and the dismiss callback.
         */
        @JvmOverloads
        fun display(
            context: Context,
            transition: PLYTransition? = null,
            callback: ((PLYPresentationOutcome) -> Unit)? = null,
        ) {
            if (callback != null) onDismissed = callback
            // The activity is started from the main thread, which fentenoScope runs on.
            fentenoScope.launch {
                try {
                    displayInternal(context, transition)
                } catch (t: Throwable) {
                    val err = t.toPLYError()
                    PLYLogger.e("Presentation ${screenId ?: placementId} could not be displayed", err)
                    emitState(PLYPresentationState.Error(err))
                    onPresented?.invoke(null, err)
                    (onDismissed ?: PLYPresentationViewController.defaultCallbackDismissHandler)
                        ?.invoke(PLYPresentationOutcome(this@Loaded, error = err))
                }
            }
        }

        /**
         * Starts the flow activity for this presentation; throws when its [type] cannot be shown
         * by the SDK. States then arrive through the display controller's callbacks.
         */
        internal fun displayInternal(context: Context, transition: PLYTransition?) {
            if (type != PLYPresentationType.NORMAL && type != PLYPresentationType.FALLBACK) {
                throw PLYError.Unknown(
                    IllegalStateException("A presentation of type $type is not displayed by the SDK")
                )
            }
            PLYPresentationDisplayController.displayFlow(this, context, resolvedRequest(), transition)
        }

        /**
         * The request the activity resolves this presentation with: the original request, pinned
         * to this presentation's request, screen and placement ids so the registry finds it.
         */
        internal fun resolvedRequest(): PLYPresentationRequest =
            (request ?: PLYPresentationRequest()).copy(
                placementId = placementId ?: request?.placementId,
                presentationId = screenId ?: request?.presentationId,
                requestId = requestId,
                contentId = contentId ?: request?.contentId,
                flow = flow ?: request?.flow,
            )
    }
}
