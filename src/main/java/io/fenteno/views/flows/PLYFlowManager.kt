package io.fenteno.views.flows

import io.fenteno.ext.PLYCustomScreenProvider
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.models.PLYError
import io.fenteno.views.presentation.PLYPresentationViewController

/**
 * Keeps the screens of one flow together: each step opens a [PLYFlowActivity] on top of the
 * previous one, and the flow ends when the last of them closes. The activity gets a parcelled copy
 * of its presentation, so it reports back only through the callbacks set here by the display
 * controller.
 */
internal object PLYFlowManager {

    /**
     * Called once with the outcome when the flow ends; reset to null then, so a later screen does
     * not chain onto a finished flow.
     */
    var closeCallback: ((PLYPresentationOutcome) -> Unit)? = null

    /** Called when the user taps a close button, before the screen closes. */
    var closeRequestedCallback: (() -> Unit)? = null

    /** Called when a step is on display, or with the error when it could not be shown. */
    var presentedCallback: ((PLYPresentationBase.Loaded?, PLYError?) -> Unit)? = null

    private var screenProvider: PLYCustomScreenProvider? = null

    /** Supplies the app's own screens for the flow steps that are the app's. */
    val customScreenProvider: PLYCustomScreenProvider?
        get() = screenProvider

    /** The open steps, the first step first. Touched on the main thread only. */
    private val steps = mutableListOf<PLYFlowActivity>()

    /** Reports each step on display to [presentedCallback]. */
    private val flowListener = PLYFlowListener { presentation ->
        presentedCallback?.invoke(presentation, null)
    }

    /** Sets the provider asked for the app's own flow steps; null removes it. */
    fun setCustomScreenProvider(provider: PLYCustomScreenProvider?) {
        screenProvider = provider
    }

    /** Records [activity] as the step on top; the first step opens the flow. */
    internal fun onStepOpened(activity: PLYFlowActivity) {
        if (steps.isEmpty()) PLYPresentationViewController.flowListener = flowListener
        if (activity !in steps) steps.add(activity)
        PLYPresentationViewController.currentActivity = activity
    }

    /**
     * Forgets [activity]; when it was the last step the flow ends: [closeCallback] is reset and then
     * called with the outcome gathered by the screens.
     */
    internal fun onStepClosed(activity: PLYFlowActivity) {
        if (!steps.remove(activity)) return
        if (steps.isNotEmpty()) {
            steps.last().becomeCurrent()
            return
        }
        PLYPresentationViewController.flowListener = null
        PLYPresentationViewController.currentActivity = null
        PLYPresentationViewController.current = null
        val callback = closeCallback
        closeCallback = null
        callback?.invoke(PLYPresentationViewController.consumeOutcome() ?: PLYPresentationOutcome())
    }

    /** Closes the step on top, or every step when [isClosingFlow]. */
    internal fun close(isClosingFlow: Boolean) {
        val closing = if (isClosingFlow) steps.asReversed().toList() else listOfNotNull(steps.lastOrNull())
        closing.forEach { it.finish() }
    }
}
