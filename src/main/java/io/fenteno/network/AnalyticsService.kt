package io.fenteno.network

import io.fenteno.ext.Fenteno
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import retrofit2.Retrofit

/**
 * The HTTP service of the event batches ([PLYAnalyticsRepository]), on the analytics base URL of
 * `Fenteno.environment`.
 *
 * Interceptor order: [network] adds the common headers, [analytics] appends the device and
 * integration headers after them, the logger sees the request with every header, and the debug
 * tools see it last, exactly as it is sent.
 */
internal class AnalyticsService(
    private val network: Interceptor,
    private val analytics: Interceptor,
    private val flocon: Interceptor,
    private val chucker: Interceptor,
    private val json: Json,
) : RetrofitHolder() {
    override fun build(): Retrofit {
        val client = FentenoHttpClient.client(
            network,
            analytics,
            NetworkLoggingInterceptor(),
            flocon,
            chucker,
        )
        return FentenoHttpClient.retrofit(Fenteno.environment.analyticsUrl, client, json)
    }
}
