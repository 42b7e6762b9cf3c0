/*
 * Keeps a size-capped queue of events in memory and mirrors it into private SharedPreferences as
 * one JSON list. Every change to the queue (add, remove or clear) is made inside a lock on the
 * queue and then starts a background write of the whole queue. loadEvents reads that list back
 * once, and eventsLoaded stops later loads. The two lock objects differ: mutations lock the queue,
 * while saving and loading lock the storage object.
 */
package io.fenteno.storage

import android.content.Context
import android.content.SharedPreferences
import io.fenteno.internal.contracts.PortHolder
import java.util.LinkedList
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Generic storage manager for events queue
 */
internal class PLYEventStorage<T>(
    private val context: Context?,
    private val scope: CoroutineScope,
    val maxQueueSize: Int,
    private val serializer: KSerializer<T>,
    private val preferencesName: String,
    private val json: Json = Json
) {
    /**
     * A new SharedPreferences lookup runs on each access; with a null context it is null, so saves
     * and loads silently do nothing.
     */
    val preferences: SharedPreferences?
        get() = context?.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
    
    val eventsQueue = ConcurrentLinkedQueue<T>()
    /**
     * loadEvents sets this to true even when the stored JSON fails to decode, so a bad entry is
     * never retried.
     */
    var eventsLoaded = false

    fun addEvent(event: T, asFirst: Boolean = false) {
        synchronized(eventsQueue) {
            if (asFirst) {
                // ConcurrentLinkedQueue cannot insert at its head, so the queue is copied into a
                // LinkedList, reordered and written back. With maxQueueSize 3 and the queue
                // holding a, b, c, adding d first polls a and leaves d, b, c.
                val tempQueue = LinkedList(eventsQueue)
                if (tempQueue.size >= maxQueueSize) {
                    tempQueue.poll()
                }
                tempQueue.addFirst(event)
                eventsQueue.clear()
                eventsQueue.addAll(tempQueue)
            } else {
                // When the queue is full, the oldest event at the head is dropped before the new
                // one is appended.
                if (eventsQueue.size >= maxQueueSize) {
                    eventsQueue.poll()
                }
                eventsQueue.add(event)
            }
            saveEvents()
        }
    }

    fun removeEvents(events: Set<T>) {
        synchronized(eventsQueue) {
            // removeAll matches by equals, so every queued element equal to one in the set is
            // removed.
            eventsQueue.removeAll(events)
            saveEvents()
        }
    }

    fun clear() {
        synchronized(eventsQueue) {
            eventsQueue.clear()
            saveEvents()
        }
    }

    private fun saveEvents(): Job {
        // Each change launches its own write, and these callers never wait for the returned Job,
        // so the write finishes after the method returns.
        return scope.launch(Dispatchers.IO) {
            synchronized(this@PLYEventStorage) {
                // The whole queue is written as one JSON list under KEY_EVENTS, replacing the
                // earlier value.
                val serializedEvents = json.encodeToString(ListSerializer(serializer), eventsQueue.toList())
                preferences?.edit()?.apply {
                    putString(KEY_EVENTS, serializedEvents)
                    apply()
                }
            }
        }
    }

    suspend fun loadEvents() {
        withContext(Dispatchers.IO) {
            synchronized(this@PLYEventStorage) {
                // Callers check eventsLoaded before loading; two that checked at once must not
                // both load, or the second would replace the events the first one's caller added.
                if (eventsLoaded) return@synchronized
                val serializedEvents = preferences?.getString(KEY_EVENTS, null)
                if (serializedEvents != null) {
                    try {
                        val loadedEvents = json.decodeFromString(ListSerializer(serializer), serializedEvents)
                        // Stored events replace whatever is already in the queue rather than being
                        // merged with it.
                        eventsQueue.clear()
                        eventsQueue.addAll(loadedEvents)
                    } catch (e: Exception) {
                        PortHolder.loggerPort.e("Error decoding JSON: ${e.message}", e)
                    }
                }
                eventsLoaded = true
            }
        }
    }

    companion object {
        const val EVENTS_PREFERENCES_NAME = "io.fenteno.preferences.events"
        const val CUSTOM_EVENTS_PREFERENCES_NAME = "io.fenteno.preferences.custom_events"
        const val KEY_EVENTS = "events"
    }
    
}
