package io.fenteno.models.privacy

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json

/**
 * Writes a purpose as its [DataProcessingPurpose.name] and reads it back with
 * [DataProcessingPurpose.fromName].
 */
internal object DataProcessingPurposeSerializer : KSerializer<DataProcessingPurpose> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("io.fenteno.DataProcessingPurpose", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: DataProcessingPurpose) {
        encoder.encodeString(value.name)
    }

    override fun deserialize(decoder: Decoder): DataProcessingPurpose =
        DataProcessingPurpose.fromName(decoder.decodeString())
}

/**
 * The purposes as a compact JSON array of their names, e.g. `["analytics","campaigns"]`, for a
 * request header.
 */
internal fun Set<DataProcessingPurpose>.toMinifiedJson(): String =
    Json.encodeToString(ListSerializer(String.serializer()), map { it.name })
