package io.fenteno.network

import io.fenteno.ext.Fenteno
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import retrofit2.Retrofit

/**
 * The HTTP service of the paywall and API calls ([PLYPaywallRepository], [PLYApiRepository]), on
 * the paywall base URL of `Fenteno.environment`.
 *
 * Interceptor order: [network] first adds the common headers and opens the telemetry span, so the
 * limiter that follows can throw [TooManyRequestException] inside it; the logger then sees the
 * request with every header added, and the debug tools see it last, exactly as it is sent.
 */
internal class PaywallService(
    private val network: Interceptor,
    private val flocon: Interceptor,
    private val chucker: Interceptor,
    private val json: Json,
) : RetrofitHolder() {
    override fun build(): Retrofit {
        val client = FentenoHttpClient.client(
            network,
            NetworkLimitationInterceptor(),
            NetworkLoggingInterceptor(),
            flocon,
            chucker,
        )
        return FentenoHttpClient.retrofit(Fenteno.environment.paywallUrl, client, json)
    }
}
