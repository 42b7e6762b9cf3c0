package io.fenteno.common

/**
 * Marks a class that code-coverage reports leave out, like generated code.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS)
annotation class ExcludeGenerated
