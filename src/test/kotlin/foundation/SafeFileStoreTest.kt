/*
 * Checks that SafeFileStore.writeText leaves the existing file whole when the write cannot finish.
 * The backup slot is blocked so the write fails. The original content must be unchanged, and only
 * the file and its .bak path may remain in the folder.
 */
package dev.dorravo.launcher.foundation

import dev.dorravo.launcher.storage.SafeFileStore
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class SafeFileStoreTest {
    @Test
    fun failedWriteLeavesTheOldFileWhole() {
        val dir = Files.createTempDirectory("hf-safe")
        val file = dir.resolve("state.json")
        Files.writeString(file, "old content")
        // The backup slot is taken by a non-empty folder, so the write cannot complete
        Files.createDirectories(SafeFileStore.backupOf(file).resolve("blocker"))
        assertFailsWith<Exception> { SafeFileStore.writeText(file, "new content") }
        assertEquals("old content", Files.readString(file))
        // Sorted names make the comparison independent of directory listing order.
        assertEquals(listOf("state.json", "state.json.bak"), Files.list(dir).use { s -> s.map { it.fileName.toString() }.sorted().toList() })
    }
}
