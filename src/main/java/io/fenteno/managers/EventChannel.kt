/*
 * Bundles an event storage, batch limits and a batch-sending callback with mutable counters and a
 * job handle, keeping one channel's sending state in one object.
 */
package io.fenteno.managers

import io.fenteno.network.EventDto
import io.fenteno.network.EventResponse
import io.fenteno.storage.PLYEventStorage
import kotlinx.coroutines.Job
import retrofit2.Response

internal class EventChannel(
    val id: String,
    storageProvider: () -> PLYEventStorage<EventDto>,
    batchMaxSizeProvider: () -> Int,
    minIntervalProvider: () -> Long,
    maxIntervalProvider: () -> Long,
    val sendBatch: suspend (batch: List<EventDto>, retryCount: Int, backlogSize: Int, currentInterval: Long, oldestEventCreatedAt: String?) -> Response<EventResponse>
) {
    /**
     * Each provider runs once, on first read, then its value is cached, as with the limits below.
     */
    val storage by lazy(storageProvider)
    val batchMaxSize by lazy(batchMaxSizeProvider)
    val minInterval by lazy(minIntervalProvider)
    val maxInterval by lazy(maxIntervalProvider)

    var periodicTaskJob: Job? = null
    var consecutiveEmptyQueueCount = 0
    var currentInterval = 0L
    var retryCount = 0
}
