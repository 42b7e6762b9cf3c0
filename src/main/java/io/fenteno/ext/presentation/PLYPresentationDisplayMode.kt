package io.fenteno.ext.presentation

/**
 * How a presentation is fetched: [DEFAULT] routes through placements, flows and campaigns with the
 * user's attributes; [PREVIEW] (a console preview link) asks for the presentation by id only and
 * skips user and session attributes.
 */
enum class PLYPresentationDisplayMode {
    DEFAULT,
    PREVIEW,
}
