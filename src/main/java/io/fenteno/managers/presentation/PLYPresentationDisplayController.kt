package io.fenteno.managers.presentation

import android.app.Activity
import android.content.Context
import androidx.core.os.bundleOf
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPresentationState
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.models.presentation.PresentationDisplayMethod
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.models.PLYTransition
import io.fenteno.views.presentation.models.withFallback

/**
 * Builds presentation Views and Activities from PLYPresentation objects.
 * Handles the conversion from the opaque PLYPresentation to platform-specific UI.
 */
internal object PLYPresentationDisplayController {

    /**
     * Builds a PLYPresentationView from a PLYPresentation.
     *
     * @param presentation The loaded presentation to display
     * @param context Android context
     * @param displayMode Transition mode for the view
     * @param requestOverride When provided, its non-null display-config fields are preferred
     *   over those of the embedded `presentation.request`.
     * @param callback Result callback invoked when the presentation is dismissed. If null,
     *   uses default callback from PLYPresentationViewController.
     * @param restorationToken Token used to identify this presentation instance for session
     *   restoration. If null, a fresh token is generated.
     * @return PLYPresentationView instance, or null if the presentation type cannot be embedded
     *   as a view (any type other than NORMAL or FALLBACK).
     */
    fun buildView(
        presentation: PLYPresentationBase.Loaded,
        context: Context,
        displayMode: PLYPresentationDisplayMode,
        requestOverride: PLYPresentationRequest? = null,
        callback: ((PLYPresentationOutcome) -> Unit)? = null,
        restorationToken: String? = null
    ): PLYPresentationView? {
        val originalRequest = presentation.request
        // The override's onLoaded wins; the embedded request's is used only when the override has
        // none.
        val userOnLoaded = requestOverride?.onLoaded ?: originalRequest?.onLoaded

        // Bridges onLoaded to the presentation states and onPresented.
        val capturedOnPresented = presentation.onPresented
        // The caller's onLoaded runs first, before the Displayed or Error state is emitted and
        // before onPresented is forwarded.
        val wrappedOnLoaded: ((Boolean) -> Unit) = { ok ->
            userOnLoaded?.invoke(ok)
            if (ok) {
                presentation.emitState(PLYPresentationState.Displayed)
                capturedOnPresented?.invoke(presentation, null)
            } else {
                // The load result is a bare Boolean, so a failure has no cause to carry and gets a
                // generic error.
                val err = PLYError.Unknown(IllegalStateException("Failed to load presentation"))
                presentation.emitState(PLYPresentationState.Error(err))
                capturedOnPresented?.invoke(null, err)
            }
        }

        // The outcome gets this presentation as its owner before the Dismissed state is emitted.
        // Without a callback, the default dismiss handler is used, and that may itself be null.
        val triggerCallback: (PLYPresentationOutcome) -> Unit = { outcome ->
            val withOwner = outcome.copy(presentation)
            presentation.emitState(PLYPresentationState.Dismissed(withOwner))
            // The screen is gone: Closed ends the state flow of the original object, which the
            // activity's parcel copy cannot reach.
            presentation.emitState(PLYPresentationState.Closed(withOwner.closeReason))
            (callback ?: PLYPresentationViewController.defaultCallbackDismissHandler)?.invoke(withOwner)
        }

        // Reuse the flowId from the requestOverride when present (scene restoration)
        val flowId = requestOverride?.flowId ?: originalRequest?.flowId ?: presentation.flow?.vendorId

        // Use the provided restorationToken or generate a new one
        // that identifies this view instance
        val viewToken = restorationToken ?: PLYPresentationRequest.newViewToken()

        // Build complete request, preferring requestOverride values
        val completeRequest = PLYPresentationRequest(
            placementId = requestOverride?.placementId ?: originalRequest?.placementId ?: presentation.placementId,
            presentationId = requestOverride?.presentationId ?: originalRequest?.presentationId ?: presentation.screenId,
            productId = requestOverride?.productId ?: originalRequest?.productId,
            planId = requestOverride?.planId ?: originalRequest?.planId,
            contentId = requestOverride?.contentId ?: originalRequest?.contentId ?: presentation.contentId,
            displayCloseButton = presentation.displayCloseButton,
            displayBackButton = presentation.displayBackButton,
            onLoaded = wrappedOnLoaded,
            onCloseRequested = requestOverride?.onCloseRequested
                ?: presentation.onCloseRequested
                ?: originalRequest?.onCloseRequested,
            backgroundColor = requestOverride?.backgroundColor
                ?: presentation.userBackgroundColor?.let { String.format("#%08X", it) }
                ?: originalRequest?.backgroundColor
                ?: presentation.backgroundColor,
            progressColor = requestOverride?.progressColor
                ?: presentation.userProgressColor?.let { String.format("#%08X", it) }
                ?: originalRequest?.progressColor,
            // Store flowId for scene restoration
            flowId = flowId,
            // Set the viewToken to identify this instance
            viewToken = viewToken,
            flow = requestOverride?.flow ?: originalRequest?.flow ?: presentation.flow,
            flowActionId = requestOverride?.flowActionId ?: originalRequest?.flowActionId,
            isConditionalFlowAction = if (requestOverride != null) {
                // With any override present, its value is taken as it stands, so an override's
                // false replaces the embedded request's true.
                requestOverride.isConditionalFlowAction
            } else {
                // Neither request sets this, so it defaults to false.
                originalRequest?.isConditionalFlowAction ?: false
            },
            displayMethod = requestOverride?.displayMethod
                ?: originalRequest?.displayMethod
                ?: PresentationDisplayMethod.FETCH_CONTROLLER,
            queryOptions = requestOverride?.queryOptions ?: originalRequest?.queryOptions ?: emptyMap(),
            // Preserve the cross-type navigation chain
            previousPresentation = requestOverride?.previousPresentation
                ?: originalRequest?.previousPresentation
        )

        // Only NORMAL and FALLBACK produce a view. Those two alone get registered with
        // PLYPresentationManager.
        return when (presentation.type) {
            // Placement and screen ids always come from the presentation itself here, replacing
            // any override, and the requestId is added.
            PLYPresentationType.NORMAL,
            PLYPresentationType.FALLBACK -> {
                // Normal webview presentations can be displayed as views
                val viewRequest = completeRequest.copy(
                    placementId = presentation.placementId,
                    presentationId = presentation.screenId,
                    requestId = presentation.requestId
                )
                // Set on the copy only, so completeRequest is left unchanged.
                viewRequest.cachedPresentationId = presentation.screenId
                // exposes the current session contentId
                PLYStoreManager.contentId = viewRequest.contentId
                // Register the request and its dismiss callback
                PLYPresentationManager.configureNewPresentation(viewRequest, false, triggerCallback)
                // Create view directly with request as arguments
                PLYPresentationView(context, bundleOf(
                    "request" to viewRequest,
                    "displayMode" to displayMode.name
                ))
            }
            else -> {
                // The dismiss callback is invoked directly, not through triggerCallback. No
                // Dismissed state is emitted, and without a callback nobody is notified.
                PLYLogger.w("buildView: presentation type ${presentation.type} cannot be embedded as a view; no view will be created")
                val displayError = PLYError.Unknown(
                    IllegalStateException("Presentation of type ${presentation.type} cannot be embedded as a view")
                )
                presentation.emitState(PLYPresentationState.Error(displayError))
                callback?.invoke(PLYPresentationOutcome(presentation, null, null, error = displayError))
                null
            }
        }
    }

    /**
     * Displays a PLYPresentation using the Flow activity.
     *
     * @param presentation The loaded PLYPresentation to display
     * @param context Android context; falls back to the SDK's safe context when null
     * @param resolvedRequest The fully-resolved request; its display settings are combined
     *        with the values set on the presentation and passed to the activity.
     * @param transition Transition override, combined with the presentation's display mode
     *        as fallback. When no transition type results, `resolvedRequest.displayModeOverride`
     *        is used.
     * @return True if presentation was displayed, false otherwise (missing context)
     */
    fun displayFlow(
        presentation: PLYPresentationBase.Loaded,
        context: Context?,
        resolvedRequest: PLYPresentationRequest,
        transition: PLYTransition? = null
    ): Boolean {
        // With a transition, the presentation's display mode fills its missing parts. Either way
        // the result may be null.
        val requestedDisplayMode = transition?.let { withFallback(it, presentation.displayMode) }
            ?: presentation.displayMode

        // This check runs before anything is written to PLYFlowManager, so a missing context
        // leaves earlier callbacks in place.
        val ctx = context ?: PLYManager.safeContext
        if (ctx == null) {
            PLYLogger.e("Cannot display presentation: no context available")
            return false
        }

        // Snapshot user-set callbacks
        val capturedOnCloseRequested = presentation.onCloseRequested
        val capturedBgColor = presentation.userBackgroundColor
        val capturedProgColor = presentation.userProgressColor
        val capturedDisplayCloseButton = presentation.displayCloseButton
        val capturedDisplayBackButton = presentation.displayBackButton

        // If a closeCallback already exists and the new presentation has no onDismissed,
        // keep forwarding to the existing callback instead of overriding it.
        val existingCallback = PLYFlowManager.closeCallback
        // Chains onto the running callback. The earlier owner receives the raw outcome, not this
        // presentation's copy.
        if (existingCallback != null && presentation.onDismissed == null) {
            // No developer callback — absorb into the existing closeCallback
            PLYLogger.d("displayFlow: keeping existing closeCallback — new presentation has no onDismissed")
            PLYFlowManager.closeCallback = { outcome ->
                val withOwner = outcome.copy(presentation)
                presentation.emitState(PLYPresentationState.Dismissed(withOwner))
                // The screen is gone: Closed ends the state flow of the original object, which the
                // activity's parcel copy cannot reach.
                presentation.emitState(PLYPresentationState.Closed(withOwner.closeReason))
                existingCallback.invoke(outcome)
            }
        } else {
            // The earlier callback is replaced and will not fire for this dismissal.
            if (existingCallback != null) {
                // A presentation is already being displayed, so closing callback is already used
                PLYLogger.w("A presentation is already being displayed. The new presentation's callback will override the previous one's.")
            }
            // presentation.onDismissed is read when the dismissal happens, not when the callback
            // is set here.
            PLYFlowManager.closeCallback = { outcome ->
                val withOwner = outcome.copy(presentation)
                presentation.emitState(PLYPresentationState.Dismissed(withOwner))
                // The screen is gone: Closed ends the state flow of the original object, which the
                // activity's parcel copy cannot reach.
                presentation.emitState(PLYPresentationState.Closed(withOwner.closeReason))
                val cb = presentation.onDismissed ?: PLYPresentationViewController.defaultCallbackDismissHandler
                cb?.invoke(withOwner)
            }
        }

        // closeRequestedCallback — set unless inside a flow session without
        // a user close handler.
        val userOnCloseRequested = capturedOnCloseRequested ?: resolvedRequest.onCloseRequested
        // Inside a flow session means no onDismissed, plus either an existing close callback or a
        // flow listener.
        val isInsideFlowSession = presentation.onDismissed == null &&
            (existingCallback != null ||
                PLYPresentationViewController.flowListener != null)
        // In a session, a handler set earlier is kept unless the user supplies one. Outside a
        // session, null is written and clears any earlier handler.
        if (!isInsideFlowSession || userOnCloseRequested != null) {
            PLYFlowManager.closeRequestedCallback = userOnCloseRequested
        }

        // Set presentedCallback on PLYFlowManager for Activity path
        // It emits states and forwards to the presentation's onPresented
        PLYFlowManager.presentedCallback = { pres: PLYPresentationBase.Loaded?, error: PLYError? ->
            if (error == null && pres != null) {
                // A null presentation with a null error emits no state, but onPresented still
                // receives it.
                presentation.emitState(PLYPresentationState.Displayed)
            } else if (error != null) {
                presentation.emitState(PLYPresentationState.Error(error))
            }
            presentation.onPresented?.invoke(pres, error)
        }

        // A user color is written as zero-padded uppercase hex with at least 8 digits, so 0x112233
        // becomes "#00112233". The display method is always FETCH_DISPLAY on this path.
        val flowRequest = resolvedRequest.copy(
            // Display settings taken from the presentation where set
            displayCloseButton = capturedDisplayCloseButton,
            displayBackButton = capturedDisplayBackButton,
            onCloseRequested = userOnCloseRequested,
            backgroundColor = capturedBgColor?.let { String.format("#%08X", it) }
                ?: resolvedRequest.backgroundColor,
            progressColor = capturedProgColor?.let { String.format("#%08X", it) }
                ?: resolvedRequest.progressColor,
            displayMethod = PresentationDisplayMethod.FETCH_DISPLAY,
            // Resolved transition type wire value; otherwise the request's own directive, if any.
            displayModeOverride = requestedDisplayMode?.type?.value ?: resolvedRequest.displayModeOverride
        )

        // Only the copy carries flowRequest. The caller's presentation keeps its own request.
        val intent = PLYFlowActivity.newIntent(ctx, presentation.copy(request = flowRequest), requestedDisplayMode)

        // Add FLAG_ACTIVITY_NEW_TASK if using application context
        if (ctx !is Activity) {
            // Starting an activity from a non-Activity context requires a new task. This
            // assignment replaces any flags newIntent set.
            intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
        }

        ctx.startActivity(intent)

        // True only means the start was requested. Displayed and Error states arrive later through
        // presentedCallback.
        return true
    }
}
