/*
 * Sorts stack frames by class name prefix, so "com.android.internal.Foo" counts as framework and
 * "com.example.Foo" does not.
 */
package io.fenteno.telemetry.crash

internal object FramePrefixes {
    const val SDK_PREFIX = "io.fenteno."

    val FRAMEWORK_PREFIXES = listOf(
        "android.",
        "androidx.",
        "java.",
        "javax.",
        "kotlin.",
        "kotlinx.",
        "dalvik.",
        "libcore.",
        "sun.",
        "com.android.",
    )

    fun isFrameworkFrame(className: String): Boolean =
        FRAMEWORK_PREFIXES.any { className.startsWith(it) }
}
