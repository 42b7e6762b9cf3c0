/*
 * Supplies the Coil image loader for the SDK's views and warms its caches. While PLYManager holds
 * a context, every caller shares one lazily built loader. That loader fetches through OkHttp with
 * the SDK's proxy selector and interceptors, decodes SVG, and keeps a memory cache plus a disk
 * cache under the app's cacheDir. Without that context, Coil's app-wide singleton is returned
 * instead. The loader's event listener reports image loads to the telemetry controller as GET
 * "media" requests.
 */
package io.fenteno.views

import android.content.Context

import androidx.annotation.VisibleForTesting

import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.decode.DataSource
import coil3.disk.DiskCache
import coil3.disk.directory
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.CachePolicy
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.svg.SvgDecoder

import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import io.fenteno.network.DebugInterceptor
import io.fenteno.network.SafeProxySelector
import io.fenteno.telemetry.HttpRequestHandle

import java.net.URI

import kotlinx.coroutines.delay

import okhttp3.OkHttpClient

object CoilImageLoader {

    /**
     * Unparseable URLs and URLs without a host yield an empty string, so telemetry always receives
     * a non-null host.
     */
    private fun hostOf(url: String) = runCatching { URI(url).host }.getOrNull().orEmpty()

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal val telemetryEventListenerFactory =
        coil3.EventListener.Factory {
            object : coil3.EventListener() {
                private var handle: HttpRequestHandle? = null

                override fun onStart(request: ImageRequest) {
                    handle = PLYManager.telemetryController.httpRequestWillStart("GET", "media")
                }

                override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                    // Memory cache hits are not reported
                    if (result.dataSource == DataSource.MEMORY_CACHE) {
                        // The handle is dropped without calling httpRequestDidEnd, so memory hits
                        // never produce a finished telemetry record.
                        handle = null
                        return
                    }
                    endMediaSpan(
                        request,
                        statusCode = 200,
                        errorType = null,
                        fromLocalCache = result.dataSource != DataSource.NETWORK,
                    )
                }

                override fun onError(request: ImageRequest, result: ErrorResult) {
                    // Failures carry no status code and are never counted as local cache, and the
                    // error text falls back to a fixed message.
                    endMediaSpan(request, null, result.throwable.message ?: "media load failed", false)
                }

                override fun onCancel(request: ImageRequest) { handle = null }

                private fun endMediaSpan(
                    request: ImageRequest,
                    statusCode: Int?,
                    errorType: String?,
                    fromLocalCache: Boolean,
                ) {
                    val ending = handle
                    // Clearing the handle before reporting means a repeated end call would pass
                    // null rather than reuse the same handle.
                    handle = null
                    val url = request.data.toString().substringBefore('?')
                    PLYManager.telemetryController.httpRequestDidEnd(ending, url, hostOf(url), statusCode, errorType, fromLocalCache)
                }
            }
        }

    /**
     * Built on first access, so requireContext is only reached after get() has seen a non-null
     * safeContext, or when prefetching.
     */
    private val instance: ImageLoader by lazy {
        ImageLoader.Builder(PLYManager.requireContext())
            .components {
                add(
                    OkHttpNetworkFetcherFactory(
                        OkHttpClient.Builder()
                            .proxySelector(SafeProxySelector.instance)
                            .addInterceptor(PLYManager.analyticsInterceptor)
                            .addInterceptor(DebugInterceptor().floconInterceptor())
                            .build()
                    )
                )
                add(SvgDecoder.Factory())
            }
            .memoryCache {
                MemoryCache.Builder()
                    .maxSizePercent(PLYManager.requireContext(), 0.25)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(PLYManager.requireContext().cacheDir.resolve("fenteno_image_cache"))
                    .maxSizePercent(0.02)
                    .build()
            }
            .eventListenerFactory(telemetryEventListenerFactory)
            .build()
    }

    internal fun get(from: Context): ImageLoader {
        if (PLYManager.safeContext == null) {
            return SingletonImageLoader.get(from)
        }

        return instance
    }

    suspend fun prefetchImageAssets(urls: List<String>) {
        PLYLogger.internalLog("Pre-fetching image assets: ${urls}")
        // requireContext is read before the loop, so prefetching depends on PLYManager already
        // holding a context.
        val mediacontext = PLYManager.requireContext()
        urls.forEach {
            val request = ImageRequest.Builder(mediacontext)
                .data(it)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .diskCachePolicy(CachePolicy.ENABLED)
                .build()
            // enqueue does not wait for the load, and with both cache policies enabled the result
            // fills memory and disk for later requests.
            instance.enqueue(request)
            // Spaces out requests by 100 ms, so ten URLs take about one second to enqueue.
            delay(100)
        }
    }
}
