package io.fenteno.internal.presentation.models

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * One element of a screen, decoded from a presentation's `root_component`. The `type` field picks
 * the kind: `label`, `image`, `scroll` or `parent`, e.g.
 * `{"type":"parent","children":[{"type":"label","text":"Hello"}]}`.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@JsonClassDiscriminator("type")
internal sealed class Component {
    /**
     * What a tap on the component does; null leaves it inert.
     */
    abstract val action: Action?
}
