package io.fenteno.models

import kotlinx.serialization.Serializable

/**
 * Declares no properties, so it always serializes as an empty structure.
 */
@Serializable
class PLYEventProperties
