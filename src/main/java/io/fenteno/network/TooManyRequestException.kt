package io.fenteno.network

import java.io.IOException

/**
 * Thrown by [NetworkLimitationInterceptor] for an exact repeat of a limited request inside the
 * threshold. It is an [IOException] so OkHttp hands it back to the caller of the call instead of
 * rethrowing it on its dispatcher thread; `networkCall` turns it into a local 521 response.
 */
internal class TooManyRequestException(message: String) : IOException(message)
