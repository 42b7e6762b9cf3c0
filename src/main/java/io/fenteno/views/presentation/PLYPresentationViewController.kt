package io.fenteno.views.presentation

import android.app.Activity
import io.fenteno.ext.PLYInterceptResult
import io.fenteno.ext.PLYInterceptorInfo
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.managers.PLYManager
import io.fenteno.views.flows.PLYFlowListener
import io.fenteno.views.flows.PLYFlowManager
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * State shared by the SDK's screens and the actions they run: the screen on display, the outcome
 * gathered for its dismiss callback, the app's action interceptors and its default dismiss handler.
 */
internal object PLYPresentationViewController {

    /** The screen on display, or null when no SDK screen is shown. */
    @Volatile
    var current: PresentationProperties? = null

    private var currentActivityRef: WeakReference<Activity>? = null

    /**
     * The activity showing the current screen; screens opened by an action start from it. Held
     * weakly so a closed activity is not kept alive.
     */
    var currentActivity: Activity?
        get() = currentActivityRef?.get()
        set(value) {
            currentActivityRef = value?.let { WeakReference(it) }
        }

    private var currentViewRef: WeakReference<PLYPresentationView>? = null

    /** The view of the current screen, which [selfClose] closes. */
    var currentView: PLYPresentationView?
        get() = currentViewRef?.get()
        set(value) {
            currentViewRef = value?.let { WeakReference(it) }
        }

    /**
     * Set while a flow of SDK screens is open; the presentation manager tells it when a screen is
     * on display.
     */
    @Volatile
    var flowListener: PLYFlowListener? = null

    private var outcome: PLYPresentationOutcome? = null

    private var dismissHandler: ((PLYPresentationOutcome) -> Unit)? = null

    /** Called with the outcome of a screen dismissed without a callback of its own. */
    val defaultCallbackDismissHandler: ((PLYPresentationOutcome) -> Unit)?
        get() = dismissHandler

    private val interceptors =
        ConcurrentHashMap<KClass<out PLYPresentationAction>, suspend (PLYInterceptorInfo, PLYPresentationAction) -> PLYInterceptResult>()

    /**
     * Merges [update] into the outcome gathered for the current screen: its non-null fields replace
     * the ones recorded before, so a purchase result survives a later close reason.
     */
    @Synchronized
    fun updateOutcome(update: PLYPresentationOutcome) {
        val previous = outcome
        outcome = previous?.copy(
            presentation = update.presentation ?: previous.presentation,
            purchaseResult = update.purchaseResult ?: previous.purchaseResult,
            plan = update.plan ?: previous.plan,
            closeReason = update.closeReason ?: previous.closeReason,
            error = update.error ?: previous.error,
        ) ?: update
    }

    /**
     * Returns the gathered outcome and forgets it, so the next screen starts empty; null when
     * nothing was recorded.
     */
    @Synchronized
    fun consumeOutcome(): PLYPresentationOutcome? {
        val consumed = outcome
        outcome = null
        return consumed
    }

    /**
     * Closes the current screen, or every SDK screen when [isClosingFlow]. [closeReason] is already
     * in the outcome; it is logged here.
     */
    fun selfClose(isClosingFlow: Boolean, closeReason: PLYCloseReason) {
        PLYLogger.d("Closing ${if (isClosingFlow) "all screens" else "the current screen"} ($closeReason)")
        val view = currentView
        if (view != null) {
            view.close(isClosingFlow)
        } else {
            PLYFlowManager.close(isClosingFlow)
        }
    }

    /**
     * Gives the control that started an action back to the user once the action ended.
     */
    fun resetToNormalState(properties: PresentationProperties?) {
        val control = properties?.pendingControl ?: return
        properties.pendingControl = null
        control.post { control.isEnabled = true }
    }

    /**
     * Sets the handler called with the outcome of screens dismissed without a callback, and tells
     * the backend whether there is one.
     */
    fun setDefaultCallbackDismissHandler(handler: ((PLYPresentationOutcome) -> Unit)?) {
        dismissHandler = handler
        PLYManager.networkContext.hasDefaultCallbackDismissHandler = handler != null
    }

    /**
     * Makes [interceptor] see every action of [actionType] before it runs, replacing any earlier
     * interceptor of that type.
     */
    fun registerInterceptor(
        actionType: KClass<out PLYPresentationAction>,
        interceptor: suspend (PLYInterceptorInfo, PLYPresentationAction) -> PLYInterceptResult,
    ) {
        interceptors[actionType] = interceptor
        publishInterceptedActions()
    }

    /** Lets actions of [actionType] run without an interceptor again. */
    fun removeInterceptor(actionType: KClass<out PLYPresentationAction>) {
        interceptors.remove(actionType)
        publishInterceptedActions()
    }

    /** Removes every interceptor. */
    fun removeAllInterceptors() {
        interceptors.clear()
        publishInterceptedActions()
    }

    /** The interceptor registered for [action]'s type, or null. */
    fun interceptorFor(
        action: PLYPresentationAction,
    ): (suspend (PLYInterceptorInfo, PLYPresentationAction) -> PLYInterceptResult)? = interceptors[action::class]

    /**
     * Tells the backend which actions the app intercepts: `OpenPlacement` is sent as
     * `OPEN_PLACEMENT`.
     */
    private fun publishInterceptedActions() {
        PLYManager.networkContext.interceptedActionNames = interceptors.keys.mapNotNull { type ->
            type.simpleName?.replace(Regex("(?<=[a-z])(?=[A-Z])"), "_")?.uppercase()
        }.toSortedSet()
    }
}
