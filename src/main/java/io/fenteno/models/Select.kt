package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A choice group of a presentation (its `selects`): which of [options] (plan or presentation
 * vendor ids) starts out selected.
 */
@Serializable
internal data class Select(
    @SerialName("id")
    val id: String? = null,
    @SerialName("options")
    val options: List<String> = emptyList(),
    @SerialName("default")
    val default: String? = null,
)
