package io.fenteno.storage

import android.content.Context
import io.fenteno.internal.contracts.PortHolder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting

/**
 * Migration that moves Fenteno's JSON storage files
 * from `context.cacheDir/fenteno` to `context.filesDir/fenteno`.
 *
 * Once all files have been migrated and the legacy folder is empty, it is
 * removed.
 *
 * If a migration fails for a single file, the others are still attempted and
 * the failed one will be retried on the next call.
 */
internal object PLYStorageMigrationHelper {

    /**
     * Only these names are moved. Any other file left in the legacy folder keeps it from being
     * deleted.
     */
    @VisibleForTesting
    val FILES_TO_MIGRATE = listOf(
        "user_data.json",
        "user_purchases.json",
        "user_subscriptions_storage.json",
        "user_active_subscriptions.json",
        "content_ids.json"
    )

    /**
     * Migrates the JSON files from `cacheDir/fenteno` to
     * `filesDir/fenteno`. A file that already exists non-empty in the new
     * location is never overwritten; its old copy is deleted instead.
     *
     * No-op when the legacy folder is absent.
     */
    suspend fun migrateFromCacheDirIfNeeded(context: Context) = withContext(Dispatchers.IO) {
        val oldFolder = File(context.cacheDir, "fenteno")
        val newFolder = File(context.filesDir, "fenteno")

        // Without a legacy folder the new folder is not created here.
        if (!oldFolder.exists()) {
            return@withContext
        }

        if (!newFolder.exists()) {
            newFolder.mkdirs()
        }

        // Orphans from an interrupted earlier run are removed before any new copy starts.
        cleanUpStaleTempFiles(newFolder)

        FILES_TO_MIGRATE.forEach { fileName ->
            val oldFile = File(oldFolder, fileName)
            val newFile = File(newFolder, fileName)
            // Each file has its own try, so one failure does not stop the rest. The source stays
            // in place and is retried on the next call.
            try {
                migrateFile(oldFile, newFile)
            } catch (throwable: Throwable) {
                PortHolder.loggerPort.w(
                    "Migration failed for $fileName, will retry on next launch.",
                    throwable
                )
            }
        }

        // Deleting the folder only works once it is empty. If list() returns null, the folder is
        // kept.
        if (oldFolder.exists() && oldFolder.list()?.isEmpty() == true) {
            oldFolder.delete()
        }
    }

    /**
     * Removes any `*.tmp` orphan left by an interrupted write.
     */
    @VisibleForTesting
    internal fun cleanUpStaleTempFiles(folder: File) {
        folder.listFiles()
            ?.filter { it.extension == "tmp" }
            ?.forEach { it.delete() }
    }

    /**
     * Moves a single file.
     *
     * - No-op if the source doesn't exist.
     * - If the destination already exists AND is non-empty, it is not
     *   overwritten; the source is deleted instead.
     * - Prefers [File.renameTo]. Falls back to copying into a temporary file
     *   that is then renamed to the destination, deleting the source on
     *   success.
     */
    @VisibleForTesting
    internal fun migrateFile(oldFile: File, newFile: File) {
        if (!oldFile.exists()) return

        // An empty destination counts as absent and is replaced.
        if (newFile.exists() && newFile.length() > 0) {
            // Destination is non-empty → do NOT overwrite it with the
            // file from cacheDir. Just drop the stale source.
            oldFile.delete()
            return
        }

        // A rename can fail, for example across filesystems, so a copy is used instead.
        if (oldFile.renameTo(newFile)) return

        // Copying into a temporary file means the destination never holds a partial copy.
        val tmpFile = File(newFile.parent, "${newFile.name}.tmp")
        try {
            oldFile.copyTo(tmpFile, overwrite = true)
            // If this rename fails, the source is kept for a retry and the temporary file is
            // removed in finally.
            if (tmpFile.renameTo(newFile)) {
                oldFile.delete()
            }
        } catch (throwable: Throwable) {
            PortHolder.loggerPort.w(
                "Migration failed for ${oldFile.name}: ${throwable.message}",
                throwable
            )
        } finally {
            if (tmpFile.exists()) tmpFile.delete()
        }
    }
}
