package io.fenteno.network

/**
 * The backend routes and wire names that the code itself does not spell out. They are written
 * once here so the Retrofit interfaces and the stand-in backend in stubs/ agree on them. Paths
 * are relative (no leading "/"), so they are appended to the environment's base URL and keep any
 * path prefix it has.
 */
internal object PLYApiPaths {
    /** The configuration and product catalogue; the limiter and the privacy rule match "configuration". */
    const val CONFIGURATION = "configuration"

    /** A presentation by its id; "/presentations/" puts it under the limiter and the privacy rule. */
    const val PRESENTATION = "presentations/{presentationId}"

    /** The first screen of a flow, by the flow's public id. */
    const val FLOW_FIRST_STEP = "flows/by_public_id/{flowId}/first_step"

    /** The next screen of a flow after an unconditional step; the action goes as a query. */
    const val FLOW_NEXT_STEP = "flows/by_public_id/{flowId}/versions/{version}/from_step/{stepId}"

    /** The user's purchases: active and expired subscriptions and non-consumables. */
    const val PURCHASES = "users/purchases"

    /** Receipt verification, restore and synchronization, per store. */
    const val VERIFY_GOOGLE = "purchases/google/verify"
    const val RESTORE_GOOGLE = "purchases/google/restore"
    const val SYNC_GOOGLE = "purchases/google/sync"
    const val VERIFY_HUAWEI = "purchases/huawei/verify"
    const val SYNC_HUAWEI = "purchases/huawei/sync"
    const val VERIFY_AMAZON = "purchases/amazon/verify"

    /** A receipt's validation status, by receipt id (also the web-checkout client reference). */
    const val RECEIPT = "receipts/{receiptId}"

    /** Starts moving the anonymous user's purchases to the logged-in user. */
    const val USER_TRANSFER = "users/transfers"

    /** The state of the transfer started at [USER_TRANSFER]. */
    const val USER_TRANSFER_STATUS = "users/transfers/status"

    /** Web redemption of a token (the code's comments and logs name POST /redemptions). */
    const val REDEMPTIONS = "redemptions"

    /** Web checkout: declares a receipt for the provider; the answer carries the client reference. */
    const val WEB_CHECKOUT = "web_checkout/{provider}/receipts"

    /** Query names. */
    const val QUERY_PRODUCT_ID = "product_id"
    const val QUERY_PLAN_ID = "plan_id"
    const val QUERY_ASYNC = "async"
    const val QUERY_ACTION_ID = "action_id"
    const val QUERY_AUTO = "auto"

    /** Header that carries the display-mode override, as the paywall repository spells it. */
    const val HEADER_DISPLAY_MODE_OVERRIDE = "x-display-mode-override"

    /** JSON keys of the bodies this layer declares (events, configuration, transfer, redemption). */
    object Keys {
        const val EVENTS = "events"
        const val EVENT_ID = "id"
        const val EVENT_NAME = "name"
        const val EVENT_PROPERTIES = "properties"
        const val EVENT_USER_ATTRIBUTES = "user_attributes"
        const val EVENT_BUILT_IN_ATTRIBUTES = "built_in_attributes"
        const val UNACKNOWLEDGED_EVENTS_COUNT = "unacknowledged_events_count"
        const val UNACKNOWLEDGED_EVENTS = "unacknowledged_events"
        const val UNACKNOWLEDGED_EVENT_ID = "event_id"
        const val CONFIGURATION = "configuration"
        const val PRODUCTS = "products"
        const val TRANSFERRED = "transferred"
        const val REDEMPTION_TOKEN = "token"
        const val PRESENTATION = "presentation"
    }
}
