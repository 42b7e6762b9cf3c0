/*
 * Shows and dismisses a redemption progress dialog fragment, logging a warning instead of throwing
 * when there is no live host or the fragment call fails; dismiss finds the dialog by the same tag
 * that show uses.
 */
package io.fenteno.billing.redemption

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import io.fenteno.common.isLive
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.views.redemption.PLYRedemptionProgressDialogFragment
import java.lang.ref.WeakReference

internal class DefaultRedemptionDialogController : RedemptionDialogController {

  /**
   * Weak, so it does not keep a closed fragment alive; dismiss uses it only when the tag lookup
   * finds nothing.
   */
  private var dialogRef: WeakReference<PLYRedemptionProgressDialogFragment>? = null

  override fun show(activity: Activity?, title: String, message: String) {
    val host = activity as? FragmentActivity
    if (!host.isLive()) {
      PLYLogger.internalLog(
        "[Redemption] cannot show the progress dialog: no live activity (flow still completes).",
        level = LogLevel.WARN
      )
      return
    }
    runCatching {
      val dialog = PLYRedemptionProgressDialogFragment.newInstance(title, message)
      dialog.show(host.supportFragmentManager, "PLYRedemptionProgressDialog")
      // Set only after show returns, so a throwing show leaves the earlier reference unchanged.
      dialogRef = WeakReference(dialog)
      PLYLogger.internalLog("[Redemption] progress dialog shown.")
    }.onFailure { throwable ->
      PLYLogger.internalLog("[Redemption] unable to show the progress dialog.", throwable, LogLevel.WARN)
    }
  }

  override fun dismiss(activity: Activity?) {
    runCatching {
      val host = activity as? FragmentActivity
      // Prefer the fragment attached to the activity; fall back to the last shown instance.
      val fragment = (host?.supportFragmentManager
        ?.findFragmentByTag("PLYRedemptionProgressDialog") as? PLYRedemptionProgressDialogFragment)
        ?: dialogRef?.get()
      // Allows dismissal after the activity has saved its state.
      fragment?.dismissAllowingStateLoss()
    }.onFailure { throwable ->
      PLYLogger.internalLog("[Redemption] unable to dismiss the progress dialog.", throwable, LogLevel.WARN)
    }
    // Cleared even when dismissal failed.
    dialogRef = null
  }
}
