package io.fenteno.common

import android.content.Context

/**
 * Looks fonts up in the host app's assets and `res/font` resources, by family name.
 *
 * A name matches a font file when it equals the file name without its extension, ignoring case
 * (`Roboto-Bold` matches `fonts/roboto-bold.ttf`).
 */
internal object FontHelper {
    private val FONT_EXTENSIONS = setOf("ttf", "otf", "ttc")

    /**
     * Names (without extension) of every font file under the asset folder [path] ("" is the
     * assets root), searched recursively.
     */
    fun allFontsInAssets(path: String, context: Context): List<String> =
        fontFilesInAssets(path, context).map { it.substringAfterLast('/').substringBeforeLast('.') }

    /** The asset path of the font named [name] under [path], or null when there is none. */
    fun findFontInAssets(path: String, name: String, context: Context): String? =
        fontFilesInAssets(path, context).firstOrNull {
            it.substringAfterLast('/').substringBeforeLast('.').equals(name, ignoreCase = true)
        }

    /**
     * The `res/font` resource name that [name] maps to, or null when the app has none. Resource
     * names are lowercase with underscores, so `Roboto-Bold` is looked up as `roboto_bold`.
     */
    fun findFontInResources(name: String, context: Context): String? {
        val resourceName = name.lowercase().replace(Regex("[^a-z0-9_]"), "_")
        val id = runCatching {
            context.resources.getIdentifier(resourceName, "font", context.packageName)
        }.getOrDefault(0)
        return if (id != 0) resourceName else null
    }

    /** Asset paths of the font files under [path]; an unreadable folder counts as empty. */
    private fun fontFilesInAssets(path: String, context: Context): List<String> {
        val children = runCatching { context.assets.list(path) }.getOrNull() ?: return emptyList()
        return children.flatMap { child ->
            val childPath = if (path.isEmpty()) child else "$path/$child"
            if (child.substringAfterLast('.', "").lowercase() in FONT_EXTENSIONS) {
                listOf(childPath)
            } else if (!child.contains('.')) {
                // Only extension-less entries are treated as folders, which skips ordinary files.
                fontFilesInAssets(childPath, context)
            } else {
                emptyList()
            }
        }
    }
}
