package io.fenteno.common

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import androidx.annotation.StringRes
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/**
 * The kind of device the app runs on, from its UI mode and screen size: "tv", "tablet" or "phone".
 */
internal fun Context.getDeviceType(): String? {
    val configuration = resources?.configuration ?: return null
    if (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION) {
        return "tv"
    }
    val screenSize = configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
    return if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) "tablet" else "phone"
}

/**
 * True when the activity exists and is neither finishing nor destroyed, so a dialog can be shown
 * on it.
 */
@OptIn(ExperimentalContracts::class)
internal fun Activity?.isLive(): Boolean {
    contract { returns(true) implies (this@isLive != null) }
    return this != null && !isFinishing && !isDestroyed
}

/**
 * [isLive] in function form.
 */
@JvmName("isLiveActivity")
internal fun isLive(activity: Activity?): Boolean = activity.isLive()

/**
 * The SDK's string resource [id] in the app's current locale.
 */
internal fun Context.plyString(@StringRes id: Int): String = getString(id)
