package io.fenteno.views.presentation

import android.view.View
import io.fenteno.models.Presentation
import java.lang.ref.WeakReference

/**
 * What an in-screen action needs to know about the screen it comes from: the [presentation] on
 * display, and the control whose tap started the action, kept disabled until the action ends so it
 * cannot be tapped twice.
 */
internal class PresentationProperties(val presentation: Presentation?) {

    private var pendingControlRef: WeakReference<View>? = null

    /**
     * The control whose action is running; null once [PLYPresentationViewController.resetToNormalState]
     * gave it back to the user.
     */
    var pendingControl: View?
        get() = pendingControlRef?.get()
        set(value) {
            pendingControlRef = value?.let { WeakReference(it) }
        }
}
