package io.fenteno.telemetry

import android.content.Context
import io.fenteno.common.FontHelper

/**
 * Diagnostic probe that reports which of the configured font families are resolvable in the host
 * app, using the `FontHelper` asset and resource lookups.
 */
internal object FontAvailabilityProbe {
    data class Report(
        /** Human-readable availability for the diagnostic message. */
        val summary: String,
        /** The configured families found nowhere in the app. */
        val missing: List<String>,
    )

    fun inspect(context: Context, fontNames: List<String>): Report {
        /**
         * Scanned once and reused for every configured name and in the summary.
         */
        val assetFonts = FontHelper.allFontsInAssets("", context)
        val missing = mutableListOf<String>()
        val parts = fontNames.map { name ->
            val inAssets = FontHelper.findFontInAssets("", name, context)
            val inResources = FontHelper.findFontInResources(name, context)
            // Precedence: a direct asset match, then a name listed by the asset scan, then
            // resources. Only fonts found nowhere are added to missing.
            when {
                inAssets != null -> "$name in $inAssets"
                name in assetFonts -> "$name in assets"
                inResources != null -> "$name in resources as $inResources"
                else -> {
                    missing += name
                    "$name missing"
                }
            }
        }
        return Report(
            summary = "Configured fonts: ${parts.joinToString(", ")} (assets hold $assetFonts)",
            missing = missing,
        )
    }
}
