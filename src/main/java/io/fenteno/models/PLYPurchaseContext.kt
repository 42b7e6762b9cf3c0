package io.fenteno.models

import kotlinx.serialization.json.JsonElement

/**
 * The context the backend sends with a redeemed web purchase (where it was bought, whether the
 * redemption is a replay…), saved as sent so that the redemption's events and result can carry it.
 */
internal data class PLYPurchaseContext(val json: JsonElement)
