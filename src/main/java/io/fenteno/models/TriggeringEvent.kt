package io.fenteno.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * A triggering event, described by an optional type and name; both default to null.
 */
@Serializable
@Parcelize
data class TriggeringEvent (
    val type: String? = null,
    val name: String? = null,
) : Parcelable
