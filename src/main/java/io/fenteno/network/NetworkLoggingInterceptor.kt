/*
 * Passes each OkHttp interception to a single HttpLoggingInterceptor, so every line it logs for a
 * request and its response goes to the shared logger port at DEBUG level.
 */
package io.fenteno.network

import io.fenteno.ext.LogLevel
import io.fenteno.internal.contracts.PortHolder
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

internal class NetworkLoggingInterceptor : Interceptor {
    private val loggingInterceptor: HttpLoggingInterceptor =
        HttpLoggingInterceptor { message ->
            PortHolder.loggerPort.internalLog(message, level = LogLevel.DEBUG)
        }.apply {
            // HEADERS level logs request and response lines with their headers, but not bodies.
            level = HttpLoggingInterceptor.Level.HEADERS
        }

    override fun intercept(chain: Interceptor.Chain): Response {
        return loggingInterceptor.intercept(chain)
    }

}
