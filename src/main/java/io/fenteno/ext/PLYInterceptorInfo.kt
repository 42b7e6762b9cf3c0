package io.fenteno.ext

import android.content.Context
import io.fenteno.ext.presentation.PLYPresentationBase

/**
 * Context given to an action interceptor with the action: the [presentation] the action comes
 * from (null for a programmatic action) and the [context] of the screen showing it, so the app
 * can open its own UI over it.
 */
class PLYInterceptorInfo(
    val presentation: PLYPresentationBase.Loaded?,
    val context: Context?,
)
