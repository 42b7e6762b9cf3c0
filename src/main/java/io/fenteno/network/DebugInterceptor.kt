package io.fenteno.network

import android.content.Context
import okhttp3.Interceptor

/**
 * Hands out the interceptors of the HTTP debugging tools for the SDK's clients. Those tools
 * (Flocon and Chucker) are not part of this build, so the interceptors below stand in for them:
 * they pass every request through unchanged, and the clients keep the same chain either way.
 */
internal class DebugInterceptor {

    /** The network inspector's interceptor; here it forwards the request as it is. */
    fun floconInterceptor(): Interceptor = Interceptor { chain -> chain.proceed(chain.request()) }

    /**
     * The in-app HTTP log's interceptor. The context is what that tool needs to show its
     * notification; the pass-through stand-in doesn't use it.
     */
    @Suppress("UNUSED_PARAMETER")
    fun chuckerInterceptor(context: Context): Interceptor = Interceptor { chain -> chain.proceed(chain.request()) }
}
