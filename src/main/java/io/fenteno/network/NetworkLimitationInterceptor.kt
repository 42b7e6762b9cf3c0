package io.fenteno.network

import io.fenteno.common.ExcludeGenerated
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import okhttp3.Interceptor
import okhttp3.Response

@ExcludeGenerated
internal class NetworkLimitationInterceptor : Interceptor{

    private var limitationThreshold = DEFAULT_REQUEST_THRESHOLD

    companion object{
        const val DEFAULT_REQUEST_THRESHOLD = 1.0
        var lastRequest: Pair<String, Long>? = null
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()

        // While the threshold still equals the default, it is reloaded from configuration on every
        // request, so a configured value of exactly 1.0 is read again each time. Until the SDK is
        // configured the configuration holds its defaults, so it is read again then too.
        if (limitationThreshold == DEFAULT_REQUEST_THRESHOLD || !PLYManager.isConfigured())
            limitationThreshold = PLYManager.configuration.requestLimitationThreshold

        // The check and the record share one lock, so of two identical calls at once one is refused.
        synchronized(NetworkLimitationInterceptor) {
            when{
                blockRequest(chain) -> {
                    val endPoint = urlWithRestriction(chain.request().url.toString())?.replace("/", "")
                    PLYLogger.internalLog("Too many calls on $endPoint", level = LogLevel.ERROR)
                    throw TooManyRequestException("Too many calls on $endPoint")
                }
                // Only restricted URLs are recorded, so no other URL can match lastRequest. Blocked
                // calls throw before this, leaving the window timed from the last allowed call.
                urlWithRestriction(chain.request().url.toString()) != null -> lastRequest = Pair(chain.request().url.toString(), System.currentTimeMillis())
            }
        }

        return chain.proceed(request.build())
    }

    /**
     * Blocks only an exact repeat of the last recorded URL sent within the threshold in
     * milliseconds. A Cache-Control header containing "no-cache" always bypasses the check.
     */
    private fun blockRequest(chain: Interceptor.Chain) =
        !(chain.request().header("Cache-Control")?.contains("no-cache") ?: false)
                && lastRequest?.first == chain.request().url.toString()
                && System.currentTimeMillis() - (lastRequest?.second ?: 0) < limitationThreshold

    private fun urlWithRestriction(url: String): String? {
        arrayListOf("configuration", "/presentations/", "users/transfers").forEach {
            if(url.contains(it, true))
                return it
        }

        return null
    }
}
