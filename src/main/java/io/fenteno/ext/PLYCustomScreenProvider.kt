package io.fenteno.ext

import android.content.Context
import android.view.View

/**
 * Supplies the app's own screens for flow steps that the flow marks as the app's (a step whose
 * `flow.customScreenId` is set). Registered with `Fenteno.setCustomScreenProvider`.
 */
fun interface PLYCustomScreenProvider {
    /**
     * Returns the view shown for the app's screen [screenId], or null when the app has no such
     * screen (the step is then closed). The app calls [onAction] with the id of the flow action
     * the user took to move the flow on to the next step, or with null to close the flow.
     */
    fun provideScreen(context: Context, screenId: String, onAction: (flowActionId: String?) -> Unit): View?
}
