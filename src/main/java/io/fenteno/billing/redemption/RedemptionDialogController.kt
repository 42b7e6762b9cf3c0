package io.fenteno.billing.redemption

import android.app.Activity

/**
 * Shows and hides the loading dialog of a web redemption. The flow keeps going whether the dialog
 * could be shown or not.
 */
internal interface RedemptionDialogController {

    /** Shows the loading dialog with [title] and [message] on [activity], when it is live. */
    fun show(activity: Activity?, title: String, message: String)

    /** Dismisses the loading dialog shown on [activity] (or the last one shown), if any. */
    fun dismiss(activity: Activity?)
}
