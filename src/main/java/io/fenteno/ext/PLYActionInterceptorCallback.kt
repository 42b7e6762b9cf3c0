package io.fenteno.ext

import io.fenteno.ext.presentation.PLYPresentationAction

/**
 * Java-friendly action interceptor, registered with `Fenteno.interceptAction(Class, callback)`.
 * The app must call [completion] exactly once with what it did; until then the action waits.
 */
fun interface PLYActionInterceptorCallback {
    fun onIntercept(
        info: PLYInterceptorInfo,
        action: PLYPresentationAction,
        completion: (PLYInterceptResult) -> Unit,
    )
}
