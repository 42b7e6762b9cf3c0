package io.fenteno.ext

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The store environment a purchase was made in, as the backend reports it on subscriptions and
 * non-consumables. Sandbox purchases are test purchases.
 */
@Serializable
enum class PLYEnvironment {
    @SerialName("production")
    PRODUCTION,

    @SerialName("sandbox")
    SANDBOX,
}
