package io.fenteno.network.dto

import io.fenteno.network.PLYApiPaths.Keys
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The state of a purchase transfer from the anonymous user to the logged-in one. Login polls it
 * until [transferred] is true.
 */
@Serializable
internal data class TransferStatusResponse(
    @SerialName(Keys.TRANSFERRED) val transferred: Boolean? = null,
)
