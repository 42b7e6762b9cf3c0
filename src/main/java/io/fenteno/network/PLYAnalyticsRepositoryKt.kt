/*
 * Maps a PLYEvent into the EventDto that analytics batches carry.
 */
@file:JvmName("PLYAnalyticsRepositoryKt")

package io.fenteno.network

import io.fenteno.common.mapJsonValue
import io.fenteno.ext.PLYEvent

internal fun PLYEvent.toEventDto(
    userAttributes: Map<String, Any>? = null,
    builtInAttributes: Map<String, Any>? = null,
): EventDto {

    // A null or empty attribute map becomes null; otherwise every value goes through mapJsonValue.
    return EventDto(
        id = id,
        name = name,
        properties = properties,
        userAttributes = userAttributes.takeIf { !it.isNullOrEmpty() }?.mapValues { it.mapJsonValue() },
        builtInAttributes = builtInAttributes.takeIf { !it.isNullOrEmpty() }?.mapValues { it.mapJsonValue() }
    )
}
