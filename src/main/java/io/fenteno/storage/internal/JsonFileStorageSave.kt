/*
 * Writes the current content to the storage's JSON file from a coroutine, after an optional
 * readiness wait. content() is read and encoded while holding the storage's write lock, so writers
 * sharing that lock never interleave their output. Failures are logged at ERROR and not rethrown.
 */
package io.fenteno.storage.internal

import io.fenteno.ext.LogLevel
import io.fenteno.internal.contracts.PortHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.encodeToStream

/**
 * Run in storage save coroutine.
 */
internal class JsonFileStorageSave<T: Any>(
    private val awaitReady: (suspend () -> Unit)?,
    private val storage: JsonFileStorage<T>,
    private val content: () -> T,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        awaitReady?.invoke()
        // Skips the write when the scope was cancelled during the readiness wait.
        if (!scope.isActive) return

        runCatching {
            synchronized(storage.writeLock) {
                storage.file.outputStream().use { output ->
                    storage.json.encodeToStream(storage.serializer, content(), output)
                }
            }
        }.onFailure { failure ->
            PortHolder.loggerPort.internalLog(
                failure.message ?: "Saving ${storage.fileName} failed",
                failure,
                LogLevel.ERROR
            )
        }
    }
}
