package io.fenteno.ext.presentation

import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan

/**
 * What a presentation ended with, handed to the dismiss callback (or to the default dismiss
 * handler set with `Fenteno.setDefaultPresentationDismissHandler`).
 *
 * @property presentation the presentation that was shown, or null when none could be loaded
 * @property purchaseResult what happened to purchases while it was shown
 * @property plan the plan bought or restored, if any
 * @property closeReason why the screen closed
 * @property error why the presentation could not be loaded or displayed; null on a normal close
 */
data class PLYPresentationOutcome(
    val presentation: PLYPresentationBase.Loaded? = null,
    val purchaseResult: PLYPurchaseResult? = null,
    val plan: PLYPlan? = null,
    val closeReason: PLYCloseReason? = null,
    val error: PLYError? = null,
)
