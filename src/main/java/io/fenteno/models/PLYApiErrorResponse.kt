/*
 * Turns backend error bodies into models without letting a decode failure escape. parseError reads
 * the generic envelope and returns only its nested error, or null. parseErrorEnvelope reads the
 * redemption body and flattens its code, email hint and messages into a PLYErrorEnvelope, which is
 * empty when nothing can be read.
 */
package io.fenteno.models

import android.os.Parcelable
import io.fenteno.ext.PLYLogger
import io.fenteno.network.PLYJsonProvider
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class PLYApiErrorResponse(
    val error: PLYApiError? = null
) : Parcelable {
    companion object {

        fun parseError(json: String?): PLYApiError? {
            json?.let {
                try {
                    // Any decoding error, including text that is not JSON, is logged below and
                    // ends in null.
                    return PLYJsonProvider.json.decodeFromString<PLYApiErrorResponse>(it).error
                } catch (e: Throwable) {
                    PLYLogger.w("Unable to parse $json", e)
                }
            }
            return null
        }

        /**
         * Deserializes a redemption error envelope. Never throws — returns an all-null
         * [PLYErrorEnvelope] on malformed/empty input.
         */
        internal fun parseErrorEnvelope(json: String?): PLYErrorEnvelope {
            if (json.isNullOrBlank()) return PLYErrorEnvelope()
            return try {
                val body = PLYJsonProvider.json.decodeFromString<RedemptionErrorBody>(json)
                // Messages are joined with ", ", so ["a", "b"] becomes "a, b"; an empty or missing
                // list leaves message null.
                PLYErrorEnvelope(
                    code = body.error?.code,
                    emailHint = body.emailHint,
                    message = body.error?.messages?.takeIf { it.isNotEmpty() }?.joinToString(", "),
                )
            } catch (e: Throwable) {
                PLYLogger.w("Unable to parse redemption error envelope", e)
                PLYErrorEnvelope()
            }
        }
    }
}
