package io.fenteno.common

import io.fenteno.models.PLYError

/**
 * The [PLYError] to report for this failure: a PLYError as it is, any other exception wrapped in
 * [PLYError.Unknown] (an Error that is not an Exception gives Unknown without a cause).
 */
internal fun Throwable.toPLYError(): PLYError = (this as? PLYError) ?: PLYError.Unknown(this as? Exception)
