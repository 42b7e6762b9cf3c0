package io.fenteno.ext.presentation

import android.os.Parcel

import kotlinx.parcelize.Parceler
import kotlinx.serialization.json.Json

/**
 * Parceler for [PLYPresentationMetadata], written to the parcel as a JSON
 * string through kotlinx.serialization. A `null` value is written and read
 * back as `null`.
 */
object PresentationMetadataParceler : Parceler<PLYPresentationMetadata?> {

    override fun create(parcel: Parcel): PLYPresentationMetadata? =
        parcel.readString()?.let {
            // Decoding uses the same default Json configuration as write, so written values
            // round-trip.
            Json.decodeFromString(PLYPresentationMetadata.serializer(), it)
        }

    override fun PLYPresentationMetadata?.write(parcel: Parcel, flags: Int) {
        // Writes a null string for null metadata, which create reads back as null.
        parcel.writeString(this?.let { Json.encodeToString(PLYPresentationMetadata.serializer(), it) })
    }
}
