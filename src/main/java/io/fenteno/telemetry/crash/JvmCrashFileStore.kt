/*
 * Keeps one crash as JSON in a directory under two names: write overwrites the pending file, claim
 * renames it to the processing name so a later write starts a new pending file, and Claim.release
 * deletes the claimed file once handled.
 */
package io.fenteno.telemetry.crash

import java.io.File

internal object JvmCrashFileStore {
    private const val FILE_NAME = "crash.json"
    private const val PROCESSING_FILE_NAME = "crash.processing.json"

    fun write(directory: File?, json: String) {
        runCatching {
            val dir = directory ?: return
            if (!dir.exists()) dir.mkdirs()
            File(dir, FILE_NAME).writeText(json)
        }
    }

    // Moves a pending crash file to the processing name (or reuses one left over) and reads it.
    fun claim(directory: File?): Claim? {
        return runCatching {
            val dir = directory ?: return null
            val processing = File(dir, PROCESSING_FILE_NAME)
            // A processing file left by a claim that was never released takes priority over a
            // newer pending file.
            if (!processing.exists()) {
                val pending = File(dir, FILE_NAME)
                if (!pending.exists() || !pending.renameTo(processing)) return null
            }
            val json = processing.readText()
            if (json.isEmpty()) {
                processing.delete()
                return null
            }
            Claim(json = json, file = processing)
        }.getOrNull()
    }

    class Claim(
        val json: String,
        private val file: File,
    ) {
        fun release() {
            runCatching { file.delete() }
        }
    }
}
