package io.fenteno.network

import io.fenteno.ext.Fenteno
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Builds the HTTP clients of the SDK's services, so every client gets the same proxy handling,
 * timeouts and duration recording.
 */
internal object FentenoHttpClient {

    /**
     * An OkHttp client that runs [interceptors] in the given order. The proxy selector falls back
     * to a direct connection when the system proxy settings are invalid, and the connect, read
     * and write timeouts are `Fenteno.networkTimeOut` seconds, read when the client is built.
     */
    fun client(vararg interceptors: Interceptor): OkHttpClient {
        val timeout = Fenteno.networkTimeOut
        return OkHttpClient.Builder()
            .proxySelector(SafeProxySelector.instance)
            .connectTimeout(timeout, TimeUnit.SECONDS)
            .readTimeout(timeout, TimeUnit.SECONDS)
            .writeTimeout(timeout, TimeUnit.SECONDS)
            .eventListener(PLYNetworkEventListener)
            .apply { interceptors.forEach { addInterceptor(it) } }
            .build()
    }

    /** A Retrofit instance on [baseUrl] that reads and writes JSON with [json]. */
    fun retrofit(baseUrl: String, client: OkHttpClient, json: Json): Retrofit =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(json.converterFactory())
            .build()

    private fun Json.converterFactory(): Converter.Factory =
        asConverterFactory("application/json; charset=UTF-8".toMediaType())
}

/** A service's Retrofit instance, built on first use and again after [reset]. */
internal abstract class RetrofitHolder {
    @Volatile
    private var current: Retrofit? = null

    val retrofit: Retrofit
        get() = current ?: synchronized(this) {
            current ?: build().also { current = it }
        }

    /** Drops the client, so the next call builds one on the current environment and timeout. */
    fun reset() {
        synchronized(this) { current = null }
    }

    protected abstract fun build(): Retrofit
}
