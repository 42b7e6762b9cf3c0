package io.fenteno.models

import kotlinx.serialization.Serializable

/**
 * Has no properties, so kotlinx Json encodes it as an empty object.
 */
@Serializable
public class PLYEventProperties()
