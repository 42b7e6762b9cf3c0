package io.fenteno.storage.internal

import io.fenteno.internal.contracts.PortHolder
import io.fenteno.storage.PLYStorageMigrationHelper
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * One JSON file in `filesDir/fenteno`, holding one value of [T]. Reads and writes run on the IO
 * dispatcher, after the legacy cache folder has been migrated.
 */
internal class JsonFileStorage<T : Any>(
    val fileName: String,
    val json: Json,
    val serializer: KSerializer<T>,
    private val scope: CoroutineScope,
) {
    /** Held while the file is written, so two saves never interleave. */
    val writeLock = Any()

    /**
     * The file, in a folder created on first use; reading it before the SDK has a context throws,
     * which load and save report.
     */
    val file: File
        get() {
            val folder = File(checkNotNull(PortHolder.context) { "No context" }.filesDir, FOLDER)
            folder.mkdirs()
            return File(folder, fileName)
        }

    fun hasFile(): Boolean = file.exists()

    fun createFileIfMissing() {
        if (!file.exists()) file.createNewFile()
    }

    /** The stored value; null when the file is missing, empty or unreadable. */
    suspend fun load(createIfMissing: Boolean): T? = withContext(Dispatchers.IO) {
        awaitMigration()
        JsonFileStorageLoad(createIfMissing, this@JsonFileStorage)()
    }

    /** Writes what [content] returns when the write runs, without waiting for it. */
    fun save(content: () -> T) {
        scope.launch(Dispatchers.IO) {
            JsonFileStorageSave(::awaitMigration, this@JsonFileStorage, content)(this)
        }
    }

    companion object {
        const val FOLDER = "fenteno"
        private val migrationLock = Mutex()

        @Volatile
        private var migrated = false

        /**
         * Moves the files of the legacy cache folder into `filesDir/fenteno` once per process,
         * before the first file is read or written.
         */
        suspend fun awaitMigration() {
            if (migrated) return
            migrationLock.withLock {
                if (migrated) return
                val context = PortHolder.context ?: return
                PLYStorageMigrationHelper.migrateFromCacheDirIfNeeded(context)
                migrated = true
            }
        }
    }
}
