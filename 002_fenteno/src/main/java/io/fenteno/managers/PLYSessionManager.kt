package io.fenteno.managers

/**
 * Evaluates to 1800 (30 * 60).
 */
private const val BACKGROUND_THRESHOLD: Int = 30 * 60

private const val DEEPLINK_CONSUMED = "io.fenteno.deeplink.consumed"

private const val KEY_ACTIVE_SUBSCRIPTIONS = "ply_active_subscriptions"

private const val KEY_EXPIRED_SUBSCRIPTIONS = "ply_expired_subscriptions"
