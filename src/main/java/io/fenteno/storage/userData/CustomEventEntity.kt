/*
 * Serializable record of a named custom event's track count and last date.
 */
package io.fenteno.storage.userData

import kotlinx.serialization.Serializable

@Serializable
internal data class CustomEventEntity(
    val name: String,
    val trackedCount: Int = 0,
    val lastTrackedDate: String? = null
)
