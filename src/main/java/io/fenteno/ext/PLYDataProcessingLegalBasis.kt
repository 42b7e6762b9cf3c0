package io.fenteno.ext

/**
 * Legal basis under which a user attribute is processed. OPTIONAL attributes are removed when the
 * user refuses personalisation; ESSENTIAL ones are kept.
 */
enum class PLYDataProcessingLegalBasis {
    ESSENTIAL,
    OPTIONAL
}
