package io.fenteno.network

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy

/**
 * The JSON codec of the backend calls: the Retrofit converter, the error bodies and the event
 * properties all go through it.
 */
internal object PLYJsonProvider {
    /**
     * Unknown keys are skipped so a newer backend doesn't break an older SDK. Properties that
     * carry no @SerialName (the camelCase event properties) go out in snake_case like every other
     * key; explicit snake_case names are left as they are. Null fields are left out, and absent
     * nullable fields decode as null.
     */
    @OptIn(ExperimentalSerializationApi::class)
    val json: Json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
        encodeDefaults = true
        namingStrategy = JsonNamingStrategy.SnakeCase
    }
}
