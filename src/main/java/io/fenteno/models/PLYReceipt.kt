package io.fenteno.models

import io.fenteno.ext.PLYReceiptStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A receipt the backend holds: its [id], how far its validation is ([validationStatus]; null when
 * the backend found none) and, when validation failed, why ([errorMessage]).
 *
 * JSON: `{"id": "…", "validation_status": "completed", "error_message": null}`.
 */
@Serializable
data class PLYReceipt(
    @SerialName("id")
    val id: String? = null,
    @SerialName("validation_status")
    val validationStatus: PLYReceiptStatus? = null,
    @SerialName("error_message")
    val errorMessage: String? = null,
)
