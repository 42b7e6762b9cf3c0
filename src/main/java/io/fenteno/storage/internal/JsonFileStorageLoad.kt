/*
 * Reads the storage's JSON file and decodes it into T, creating the file first when asked. It
 * returns null when the file is absent or blank, or when reading or decoding throws; failures are
 * logged at INFO.
 */
package io.fenteno.storage.internal

import io.fenteno.ext.LogLevel
import io.fenteno.internal.contracts.PortHolder

internal class JsonFileStorageLoad<T: Any>(
    private val createIfMissing: Boolean,
    private val storage: JsonFileStorage<T>,
) {
    operator fun invoke(): T? = runCatching {
        if (createIfMissing) storage.createFileIfMissing()
        if (!storage.hasFile()) return@runCatching null

        storage.file.inputStream().use { input ->
            val payload = input.readBytes().toString(Charsets.UTF_8)
            // A blank file counts as no saved value rather than a decode error.
            if (payload.isBlank()) null
            else storage.json.decodeFromString(storage.serializer, payload)
        }
    }.getOrElse { failure ->
        PortHolder.loggerPort.internalLog(failure.message ?: "Read ${storage.fileName} failed", failure, LogLevel.INFO)
        null
    }
}
