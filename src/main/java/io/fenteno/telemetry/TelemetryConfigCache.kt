package io.fenteno.telemetry

import java.io.File

import kotlinx.serialization.json.JsonElement

/**
 * Persists the telemetry config subtree (the raw JSON) as a file in the given directory.
 * Best-effort: read/write failures are ignored.
 */
internal object TelemetryConfigCache {
    private const val FILE_NAME = "config.json"

    fun write(directory: File?, element: JsonElement?) {
        try {
            val dir = directory ?: return
            val file = File(dir, FILE_NAME)
            // A null element clears the cache by deleting the file instead of writing JSON null.
            if (element == null) {
                file.delete()
                return
            }
            // Only writes create the directory, so clearing never creates it.
            if (!dir.exists()) dir.mkdirs()
            file.writeText(
                TelemetryJson.json.encodeToString(JsonElement.serializer(), element)
            )
        } catch (e: Throwable) {
            // best-effort: write failures are ignored
        }
    }

    /**
     * Returns null for a missing directory, a missing file, or unreadable or malformed JSON.
     */
    fun read(directory: File?): JsonElement? = try {
        if (directory == null) {
            null
        } else {
            val file = File(directory, FILE_NAME)
            if (!file.exists()) null else TelemetryJson.json.parseToJsonElement(file.readText())
        }
    } catch (e: Throwable) {
        null
    }
}
