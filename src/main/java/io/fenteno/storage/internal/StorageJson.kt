package io.fenteno.storage.internal

import kotlinx.serialization.json.Json

/**
 * The JSON format of the storage files: unknown keys are skipped, so a file written by another
 * SDK version still loads.
 */
internal object StorageJson {
    val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
}
