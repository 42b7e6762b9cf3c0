package io.fenteno.views.redemption

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import io.fenteno.R
import io.fenteno.common.isLive
import io.fenteno.common.plyString
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYError

/**
 * Shows a [PLYAlertMessage] as a plain alert dialog on an activity. The alert's `onDismiss` runs
 * when the dialog goes away, whatever closed it, so the caller can treat that as the
 * acknowledgement.
 */
internal class RedemptionAlertPresenter {

    /**
     * Shows [message] on [activity]. Returns false, and shows nothing, when there is no live
     * activity to host it; the caller then keeps the alert for a later activity. Off the main
     * thread the dialog is posted to it and counted as shown.
     */
    fun present(message: PLYAlertMessage, activity: Activity?): Boolean {
        if (!activity.isLive()) {
            PLYLogger.internalLog("[Redemption] no live activity to show the alert on.", level = LogLevel.WARN)
            return false
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return show(message, activity)
        }
        Handler(Looper.getMainLooper()).post { show(message, activity) }
        return true
    }

    private fun show(message: PLYAlertMessage, activity: Activity): Boolean =
        runCatching {
            // The activity may have finished while the post waited for the main thread.
            if (!activity.isLive()) return false
            val (title, text) = texts(message, activity)
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(activity.plyString(R.string.ply_alert_ok)) { dialog, _ -> dialog.dismiss() }
                .setOnDismissListener { message.onDismiss?.invoke() }
                .show()
            true
        }.getOrElse { throwable ->
            PLYLogger.internalLog("[Redemption] unable to show the alert.", throwable, LogLevel.WARN)
            false
        }

    /** The title and body of [message] in the app's language. */
    private fun texts(message: PLYAlertMessage, activity: Activity): Pair<String, String> = when (message) {
        is PLYAlertMessage.RedemptionSuccess ->
            activity.plyString(R.string.ply_redemption_success_title) to
                activity.plyString(R.string.ply_redemption_success_message)
        is PLYAlertMessage.RedemptionExpired ->
            activity.plyString(R.string.ply_redemption_expired_title) to (
                message.emailHint?.let { activity.getString(R.string.ply_redemption_expired_message_hint, it) }
                    ?: activity.plyString(R.string.ply_redemption_expired_message)
                )
        is PLYAlertMessage.RedemptionInvalid ->
            activity.plyString(R.string.ply_redemption_invalid_title) to
                activity.plyString(R.string.ply_redemption_invalid_message)
        is PLYAlertMessage.InAppError ->
            activity.plyString(R.string.ply_alert_error_title) to when (message.error) {
                // A transport failure gets the connection advice rather than the technical message.
                is PLYError.Network -> activity.plyString(R.string.ply_in_app_network_error)
                is PLYError.Unknown -> activity.plyString(R.string.ply_in_app_generic_error)
                else -> message.error.message ?: activity.plyString(R.string.ply_in_app_generic_error)
            }
    }
}
