/*
 * Simulates a Java runtime swap that was cut off partway through and checks that
 * InterruptedOperationRecovery undoes it. A JAVA_INSTALL journal entry in phase swap names the
 * target folder, while only the .old copy exists. Recovery must move the old runtime back into
 * place, remove the .old folder and delete the journal entry.
 */
package dev.dorravo.launcher.foundation

import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.instance.InstanceRegistry
import dev.dorravo.launcher.recovery.InterruptedOperationRecovery
import dev.dorravo.launcher.recovery.JournalStore
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RecoveryTest {
    @Test
    fun interruptedJavaSwapIsRolledBackOnTheNextStart() = runBlocking {
        TestHome.dir
        // A Java install died between moving the old runtime aside and moving the new one in
        val target = Files.createTempDirectory("hf-java").resolve("jre-21")
        val old = target.resolveSibling("jre-21.old")
        Files.createDirectories(old.resolve("bin"))
        Files.writeString(old.resolve("release"), "JAVA_VERSION=\"21\"")
        // The target folder is recorded under the key target in the journal's data map.
        JournalStore.create("java-21", "JAVA_INSTALL", "swap", mapOf("target" to target.toString()))

        val found = JournalStore.loadAll()
        // The entry must be readable back from disk before recovery runs.
        assertEquals(listOf("java-21"), found.map { it.key })

        InterruptedOperationRecovery({ FileDownloader() }, InstanceRegistry()).runRecovery()

        assertTrue(Files.exists(target.resolve("release")))
        assertFalse(Files.exists(old))
        assertTrue(JournalStore.loadAll().none { it.key == "java-21" })
    }
}
