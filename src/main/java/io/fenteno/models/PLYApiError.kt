package io.fenteno.models

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The `error` element of a backend error response: a machine-readable [code] and readable
 * [messages].
 */
@Serializable
@Parcelize
data class PLYApiError(
    @SerialName("code") val code: String? = null,
    @SerialName("messages") val messages: List<String>? = null,
) : Parcelable {

    /** The messages as one line, or the code when there are none; null when both are missing. */
    fun format(): String? =
        messages?.takeIf { it.isNotEmpty() }?.joinToString(", ") ?: code
}
