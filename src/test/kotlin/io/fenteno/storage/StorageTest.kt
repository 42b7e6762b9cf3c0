/*
 * Tests the SDK's storage on disk under Robolectric. Preferences written by one PLYStorage are
 * read back by a new one over the same context. JsonFileStorage saves a serializable value to a
 * file under `filesDir/fenteno` that a new instance loads again. A missing or truncated file loads
 * as null. The migration helper moves a legacy cache folder into `filesDir` without overwriting
 * newer files. setUp hands PortHolder the application context before any storage is built.
 */
package io.fenteno.storage

import android.content.Context
import org.robolectric.RuntimeEnvironment
import io.fenteno.internal.contracts.PortHolder
import io.fenteno.storage.internal.JsonFileStorage
import io.fenteno.storage.internal.StorageJson
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {

    /**
     * A small serializable value to save and load.
     */
    @Serializable
    data class Note(val text: String, val count: Int)

    private lateinit var context: Context

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        // Set before every test. The file storage built below takes no context of its own.
        PortHolder.context = context
    }

    /**
     * Each call builds a new instance on the same file, so a load can be checked against a fresh
     * reader. Its saves run in the given scope.
     */
    private fun storage(scope: CoroutineScope) =
        JsonFileStorage("notes.json", StorageJson.json, Note.serializer(), scope)

    @Test
    fun preferencesAreReadBackByAFreshInstance() {
        val first = PLYStorage(context)
        val anonymousId = first.getAnonymousUserId()
        first.vendorUserId = "user 42"
        first.savePendingToken("token-1")

        val second = PLYStorage(context)
        assertEquals(anonymousId, second.getAnonymousUserId())
        assertEquals("user 42", second.vendorUserId)
        // The encoded form turns the space into `+`, so "user 42" becomes "user+42".
        assertEquals("user+42", second.vendorUserIdEncoded)
        assertTrue(second.shouldHandlePendingPurchase)
        second.removePendingToken("token-1")
        // After the token is removed, a third instance sees no pending purchase, so the removal
        // was saved too.
        assertFalse(PLYStorage(context).shouldHandlePendingPurchase)
    }

    @Test
    fun aSavedFileIsLoadedByAFreshInstance() = runBlocking {
        val scope = CoroutineScope(Job())
        storage(scope).save { Note("hello", 3) }
        // `save` runs in the scope's jobs, so joining the scope's children waits for the write
        // before the file is read.
        scope.coroutineContext[Job]!!.children.toList().joinAll()

        assertEquals(Note("hello", 3), storage(CoroutineScope(Job())).load(createIfMissing = false))
        assertTrue(File(context.filesDir, "fenteno/notes.json").exists())
    }

    @Test
    fun aMissingOrCorruptFileLoadsAsNull() = runBlocking {
        val file = File(context.filesDir, "fenteno/notes.json")
        file.delete()
        val engine = storage(CoroutineScope(Job()))

        assertNull(engine.load(createIfMissing = false))
        assertFalse(file.exists())
        // With `createIfMissing` set, the file is created, yet the load still gives null.
        assertNull(engine.load(createIfMissing = true))
        assertTrue(file.exists())

        // A truncated JSON document must load as null rather than throw.
        file.writeText("{\"text\": \"cut")
        assertNull(engine.load(createIfMissing = false))
    }

    @Test
    fun theLegacyCacheFolderIsMigratedWithoutOverwritingNewerFiles() = runBlocking {
        val legacy = File(context.cacheDir, "fenteno").apply { mkdirs() }
        File(legacy, "user_data.json").writeText("old user data")
        File(legacy, "content_ids.json").writeText("old content ids")
        val current = File(context.filesDir, "fenteno").apply { mkdirs() }
        File(current, "content_ids.json").writeText("new content ids")
        File(current, "user_purchases.json.tmp").writeText("orphan")

        // A legacy file is moved only when `filesDir` has none of that name, and a leftover `.tmp`
        // file is deleted. The legacy folder is removed afterwards.
        PLYStorageMigrationHelper.migrateFromCacheDirIfNeeded(context)

        assertEquals("old user data", File(current, "user_data.json").readText())
        assertEquals("new content ids", File(current, "content_ids.json").readText())
        assertFalse(File(current, "user_purchases.json.tmp").exists())
        assertFalse(legacy.exists())
    }
}
