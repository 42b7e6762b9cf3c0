package io.fenteno.models.presentation

/**
 * How a request's presentation is shown: [FETCH_CONTROLLER] as an embedded view built by the
 * display controller, [FETCH_DISPLAY] in the SDK's own flow activity.
 */
enum class PresentationDisplayMethod {
    FETCH_CONTROLLER,
    FETCH_DISPLAY,
}
