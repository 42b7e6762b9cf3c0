package io.fenteno.billing.redemption

/**
 * What triggered a redemption. [wireValue] is the telemetry `trigger` dimension.
 */
internal enum class RedemptionTrigger(val wireValue: String) {
    /** A redemption deeplink. */
    Deeplink("deeplink"),

    /** A launch or resume of the app. */
    LaunchResume("launch_resume"),
}
