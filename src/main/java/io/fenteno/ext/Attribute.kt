package io.fenteno.ext

/**
 * Identifiers of third-party integrations (attribution, analytics, messaging) that the app hands
 * to Fenteno with [Fenteno.setAttribute]. Each one that has a [header] is sent with every
 * request under that header, so the backend can forward events to the integration.
 */
enum class Attribute(val header: String?) {
    ADJUST_ID("X-ADJUST-ID"),
    APPSFLYER_ID("X-APPSFLYER-ID"),
    AMPLITUDE_USER_ID("X-AMPLITUDE-USER-ID"),
    AMPLITUDE_DEVICE_ID("X-AMPLITUDE-DEVICE-ID"),
    MIXPANEL_DISTINCT_ID("X-MIXPANEL-DISTINCT-ID"),
    ONESIGNAL_PLAYER_ID("X-ONESIGNAL-PLAYER-ID"),
    CLEVER_TAP_ID("X-CLEVER-TAP-ID"),
    FIREBASE_APP_INSTANCE_ID("X-FIREBASE-APP-INSTANCE-ID"),
    AIRSHIP_CHANNEL_ID("X-AIRSHIP-CHANNEL-ID"),
    BATCH_INSTALLATION_ID("X-BATCH-INSTALLATION-ID"),
    BRANCH_DEVELOPER_IDENTITY("X-BRANCH-DEVELOPER-IDENTITY"),
    CUSTOMERIO_USER_ID("X-CUSTOMERIO-USER-ID"),
}
