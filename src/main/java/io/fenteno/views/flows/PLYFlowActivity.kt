package io.fenteno.views.flows

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import io.fenteno.common.ActionsOrchestrator
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.internal.presentation.PresentationRegistry
import io.fenteno.models.PLYError
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PresentationProperties
import io.fenteno.views.presentation.models.PLYTransition
import io.fenteno.views.presentation.models.PLYTransitionType

/**
 * Shows one step of a flow: a presentation, or the app's own screen when the step is one (see
 * [PLYFlowManager.customScreenProvider]). The next step opens in a new activity on top of this
 * one; the flow ends when the last step closes.
 */
class PLYFlowActivity : Activity() {

    companion object {
        private const val EXTRA_PRESENTATION = "io.fenteno.extra.PRESENTATION"
        private const val EXTRA_TRANSITION = "io.fenteno.extra.TRANSITION"

        /** The intent that shows [presentation], entering with [transition]. */
        internal fun newIntent(
            context: Context,
            presentation: PLYPresentationBase.Loaded,
            transition: PLYTransition?,
        ): Intent = Intent(context, PLYFlowActivity::class.java).apply {
            putExtra(EXTRA_PRESENTATION, presentation)
            putExtra(EXTRA_TRANSITION, transition)
        }
    }

    /** The presentation view of this step; null for the app's own screen. */
    private var presentationView: PLYPresentationView? = null

    /** Properties of this step, handed to the actions it runs. */
    private var properties: PresentationProperties? = null

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val presentation = intent.getParcelableExtra<PLYPresentationBase.Loaded>(EXTRA_PRESENTATION)
        val transition = intent.getParcelableExtra<PLYTransition>(EXTRA_TRANSITION)
        PLYFlowManager.onStepOpened(this)

        if (presentation == null) {
            fail(PLYError.Unknown(IllegalStateException("PLYFlowActivity started without a presentation")))
            return
        }

        val content = presentation.flow?.customScreenId
            ?.let { screenId -> customScreen(presentation, screenId) ?: return }
            ?: presentationView(presentation)
        setContentView(content)
        enterWith(transition)
    }

    /**
     * The presentation view for [presentation], resolved with the request it was displayed with;
     * success is reported when the screen is on display, a failure here.
     */
    private fun presentationView(presentation: PLYPresentationBase.Loaded): View {
        val request = (presentation.request ?: presentation.resolvedRequest()).copy(
            onLoaded = { ok ->
                if (!ok) fail(PLYError.Unknown(IllegalStateException("Presentation ${presentation.screenId} could not be rendered")))
            },
        )
        return PLYPresentationView(this, bundleOf(PLYPresentationView.REQUEST_ARGUMENT to request)).also { view ->
            presentationView = view
            properties = view.properties
        }
    }

    /**
     * Asks the app's custom-screen provider for the screen [screenId]; null (and the step closed)
     * when there is no provider or it has no such screen. The app moves the flow on with the id of
     * the action the user took, or closes it with null.
     */
    private fun customScreen(presentation: PLYPresentationBase.Loaded, screenId: String): View? {
        val provider = PLYFlowManager.customScreenProvider
        val screen = provider?.provideScreen(this, screenId) { flowActionId ->
            val action = flowActionId
                ?.let { PLYPresentationAction.OpenFlowStep(it, false, null) }
                ?: PLYPresentationAction.CloseAll(PLYCloseReason.ACTION)
            ActionsOrchestrator.enqueue(action, properties)
        }
        if (screen == null) {
            fail(PLYError.Unknown(IllegalStateException("No custom screen $screenId provided for flow ${presentation.flow?.vendorId}")))
            return null
        }
        properties = PresentationProperties(
            PresentationRegistry.resolve(presentation.requestId, presentation.screenId, presentation.placementId),
        )
        PLYPresentationViewController.current = properties
        PLYFlowManager.presentedCallback?.invoke(presentation, null)
        return screen
    }

    /**
     * Reports [error] to the displayer, records it in the outcome and closes this step.
     */
    private fun fail(error: PLYError) {
        PLYLogger.e("Flow step could not be displayed", error)
        PLYFlowManager.presentedCallback?.invoke(null, error)
        PLYPresentationViewController.updateOutcome(PLYPresentationOutcome(error = error))
        finish()
    }

    /** Plays the entry animation of [transition]: a push slides in, anything else fades in. */
    @Suppress("DEPRECATION")
    private fun enterWith(transition: PLYTransition?) {
        val enter = when (transition?.type) {
            PLYTransitionType.PUSH -> android.R.anim.slide_in_left
            PLYTransitionType.FULL_SCREEN, null -> android.R.anim.fade_in
        }
        overridePendingTransition(enter, android.R.anim.fade_out)
    }

    override fun onResume() {
        super.onResume()
        becomeCurrent()
    }

    /**
     * Makes this step the current screen again, when it resumes or the step above it closed.
     */
    internal fun becomeCurrent() {
        PLYPresentationViewController.currentActivity = this
        val view = presentationView
        if (view != null) {
            view.onShownAgain()
        } else {
            properties?.let { PLYPresentationViewController.current = it }
        }
    }

    /** The back button closes this step through a close action, which interceptors see. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        ActionsOrchestrator.enqueue(PLYPresentationAction.Close(PLYCloseReason.BACK), properties)
    }

    /**
     * Closing the activity closes the step; when it was the last one, the flow's close callback
     * gets the outcome.
     */
    override fun finish() {
        super.finish()
        stepClosed()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) stepClosed()
    }

    private fun stepClosed() {
        presentationView?.onClosed()
        PLYFlowManager.onStepClosed(this)
    }
}
