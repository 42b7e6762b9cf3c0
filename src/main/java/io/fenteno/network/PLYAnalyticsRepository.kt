/*
 * Sends batches of analytics events and custom events to the backend through Retrofit, carrying
 * batch and backlog metadata as request headers. Each repository method creates the API interface
 * from the service's Retrofit instance on every call, fills the path with the SHA-1 of the API
 * key, and reads the batch size limit and interval bounds from PLYManager's configuration at call
 * time. The caller supplies the events, retry count, backlog size, current interval and oldest
 * event timestamp. The two methods differ only in endpoint and in which configuration fields they
 * read.
 */
package io.fenteno.network

import io.fenteno.common.sha1
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

internal class PLYAnalyticsRepository(private val service: AnalyticsService) {

    /**
     * Both calls carry the same header set; Retrofit leaves a header out when its argument is
     * null, while the retry count is always sent and defaults to 0.
     */
    interface AnalyticsApiService {
        @POST("app/{sha1}/events")
        suspend fun sendEvents(
            @Path("sha1") sha1: String,
            @Header("X-EVENTS-BATCH-SIZE") batchSize: Int? = null,
            @Header("X-EVENTS-BATCH-MAX-SIZE") batchMaxSize: Int? = null,
            @Header("X-EVENTS-BATCH-RETRY-COUNT") retryCount: Int = 0,
            @Header("X-EVENTS-BACKLOG-SIZE") backlogSize: Int? = null,
            @Header("X-EVENTS-BATCH-CURRENT-INTERVAL-IN-SECONDS") currentInterval: Long? = null,
            @Header("X-EVENTS-BATCH-MIN-INTERVAL-IN-SECONDS") minInterval: Long? = null,
            @Header("X-EVENTS-BATCH-MAX-INTERVAL-IN-SECONDS") maxInterval: Long? = null,
            @Header("X-EVENTS-BACKLOG-OLDEST-EVENT-GENERATED-AT") oldestEventGeneratedAt: String? = null,
            @Body body: EventBody
        ): Response<EventResponse>

        @POST("app/{sha1}/custom_events")
        suspend fun sendCustomEvents(
            @Path("sha1") sha1: String,
            @Header("X-EVENTS-BATCH-SIZE") batchSize: Int? = null,
            @Header("X-EVENTS-BATCH-MAX-SIZE") batchMaxSize: Int? = null,
            @Header("X-EVENTS-BATCH-RETRY-COUNT") retryCount: Int = 0,
            @Header("X-EVENTS-BACKLOG-SIZE") backlogSize: Int? = null,
            @Header("X-EVENTS-BATCH-CURRENT-INTERVAL-IN-SECONDS") currentInterval: Long? = null,
            @Header("X-EVENTS-BATCH-MIN-INTERVAL-IN-SECONDS") minInterval: Long? = null,
            @Header("X-EVENTS-BATCH-MAX-INTERVAL-IN-SECONDS") maxInterval: Long? = null,
            @Header("X-EVENTS-BACKLOG-OLDEST-EVENT-GENERATED-AT") oldestEventGeneratedAt: String? = null,
            @Body body: EventBody
        ): Response<EventResponse>
    }

    /**
     * The batch size header is the list length, so the default empty list sends 0 with an empty
     * body; when Fenteno.apiKey is null the path segment becomes an empty string.
     */
    suspend fun sendEvents(
      events: List<EventDto> = emptyList(),
      retryCount: Int = 0,
      backlogSize: Int? = null,
      currentInterval: Long? = null,
      oldestEventGeneratedAt: String? = null
    ): Response<EventResponse> =
        service.retrofit.create(AnalyticsApiService::class.java).sendEvents(
            sha1 = Fenteno.apiKey?.sha1() ?: "",
            batchSize = events.size,
            batchMaxSize = PLYManager.configuration.eventsBatchMaxSize,
            retryCount = retryCount,
            backlogSize = backlogSize,
            currentInterval = currentInterval,
            minInterval = PLYManager.configuration.eventsBatchMinInterval,
            maxInterval = PLYManager.configuration.eventsBatchMaxInterval,
            oldestEventGeneratedAt = oldestEventGeneratedAt,
            body = EventBody(events)
        )

    /**
     * Same as sendEvents, but it posts to custom_events and reads the customEvents batch size and
     * interval settings, so the two streams can be tuned separately.
     */
    suspend fun sendCustomEvents(
      events: List<EventDto> = emptyList(),
      retryCount: Int = 0,
      backlogSize: Int? = null,
      currentInterval: Long? = null,
      oldestEventGeneratedAt: String? = null
    ): Response<EventResponse> =
        service.retrofit.create(AnalyticsApiService::class.java).sendCustomEvents(
            sha1 = Fenteno.apiKey?.sha1() ?: "",
            batchSize = events.size,
            batchMaxSize = PLYManager.configuration.customEventsBatchMaxSize,
            retryCount = retryCount,
            backlogSize = backlogSize,
            currentInterval = currentInterval,
            minInterval = PLYManager.configuration.customEventsBatchMinInterval,
            maxInterval = PLYManager.configuration.customEventsBatchMaxInterval,
            oldestEventGeneratedAt = oldestEventGeneratedAt,
            body = EventBody(events)
        )
}
