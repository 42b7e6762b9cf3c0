package io.fenteno.ext

/**
 * What an action interceptor did with the action it was given:
 * - [SUCCESS]: the app handled it and it succeeded; the SDK does not run it;
 * - [FAILED]: the app handled it and it failed; the SDK does not run it;
 * - [NOT_HANDLED]: the app left it to the SDK, which runs it as usual.
 */
enum class PLYInterceptResult {
    SUCCESS,
    FAILED,
    NOT_HANDLED,
}
