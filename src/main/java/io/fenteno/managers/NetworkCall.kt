package io.fenteno.managers

import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYError
import io.fenteno.network.TooManyRequestException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.HttpException
import retrofit2.Response

internal suspend fun <T> CoroutineScope.networkCall(
    call: suspend CoroutineScope.() -> Response<T>,
    duration: ((Long) -> Unit)?
): Response<T> {
    try {
        val start = System.nanoTime()
        val result = call()
        // Duration is reported only on success. A call that throws never invokes duration.
        duration?.invoke(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start))
        return result
    } catch (e: HttpException) {
        // The body is peeked, so the error response returned below can still be read.
        PLYLogger.e("HTTP Exception : ${e.response()?.errorBody()?.source()?.peek()?.readUtf8()}", e)
        if (e.code() == 401) {
            PLYLogger.e("Access unauthorized, check your API key")
        }

        // 520 is used when the HttpException carries no response, so every caller still gets an
        // error Response.
        return Response.error(
            e.response()?.code() ?: 520,
            e.response()?.errorBody() ?: "unknown error".toResponseBody()
        )
    } catch (e: TooManyRequestException) {
        PLYLogger.e("Network call attempted with same request less than 1 second ago. This is not authorized.")

        return Response.error(521, "too many requests".toResponseBody())
    } catch (e: PLYError.Network) {
        // Map PLYError.Network to a synthetic Retrofit response carrying its status code.
        // 521 is reserved for the "too many requests" branch above, so it falls back to 404.
        val mappedCode = e.statusCode?.takeIf { it >= 400 && it != 521 } ?: 404
        return Response.error(
            mappedCode,
            (e.message ?: "unknown error").toResponseBody()
        )
    } catch (e: Throwable) {
        // Rethrows if this scope was cancelled, so cancellation propagates instead of becoming a
        // 404.
        ensureActive()

        val errMessage = e.message ?: "unknown error"

        // Drops everything up to and including the first dot. For example, "Timeout. Retry"
        // becomes " Retry". A message with no dot stays unchanged.
        val regex = "^[^.]*\\.".toRegex()
        // clean the message to keep only the error
        val cleanErrorMessage = errMessage.replace(regex, "").replace("\"", "")
        PLYLogger.e("Network Error: $cleanErrorMessage", e)
        return Response.error(404, cleanErrorMessage.toResponseBody())
    }
}
