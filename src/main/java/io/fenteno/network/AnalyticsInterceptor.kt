/*
 * OkHttp interceptor that copies each outgoing request and attaches device, OS, store-country and
 * integration-attribute headers before passing it down the chain. Values come from storage and
 * shared manager objects, and optional ones are skipped when null. Any error while adding headers
 * is logged, and the request proceeds with whatever headers were added before it.
 */
package io.fenteno.network

import io.fenteno.common.getDeviceType
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYIntegrationManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.storage.PLYStorage
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AnalyticsInterceptor(
    private val storage: PLYStorage
): Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()

        // A failure in any lookup skips the remaining headers, but the catch below keeps the
        // request from being blocked.
        try {
            request.addHeader("X-DEVICE-ID", storage.getDeviceId())

            // Device type needs a context; without one, or when the type is null, the header is
            // left out.
            PLYManager.safeContext?.let {
                it.getDeviceType()?.let { deviceType ->
                    request.addHeader("X-DEVICE-TYPE", deviceType)
                }
            }

            request.addHeader("X-DEVICE-OS-NAME", storage.deviceOsName)
            request.addHeader("X-DEVICE-OS-VERSION", storage.deviceVersion)
            request.addHeader("X-DEVICE-MANUFACTURER", storage.deviceManufacturer)
            request.addHeader("X-DEVICE-MODEL", storage.deviceModel)

            PLYSessionManager.storeCountryCode?.let {
                request.addHeader("X-STORE-COUNTRY", it)
            }
            // Each integration attribute that declares a header is forwarded with its value
            PLYIntegrationManager.attributes.forEach {
                it.key.header?.let { header -> request.addHeader(header, it.value) }
            }
        } catch (err: Throwable) {
            PLYLogger.e("Error adding headers", err)
        }

        return chain.proceed(request.build())
    }
}
