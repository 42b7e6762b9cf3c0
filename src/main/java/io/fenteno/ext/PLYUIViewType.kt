package io.fenteno.ext

/**
 * What a deeplink opens: a presentation (placement or screen), the presentation of a campaign
 * event, or a flow.
 */
enum class PLYUIViewType {
    PRESENTATION,
    EVENT_PRESENTATION,
    FLOW,
}
