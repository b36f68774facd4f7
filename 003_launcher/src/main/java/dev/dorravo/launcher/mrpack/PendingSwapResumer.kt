/*
 * Finishes or discards a pack update left behind by ApplyPackUpdate, using its saved journal
 * entry. A DOWNLOAD-phase entry only had staging in progress, so that staging is deleted. A
 * SWAP-phase entry is resumed with the saved pending.mrpack, with no transform of the instance.
 */
package dev.dorravo.launcher.mrpack

import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.recovery.JournalEntry
import dev.dorravo.launcher.recovery.JournalStore
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/** Resumes a pack update that was interrupted after download, during the staged swap. */
class PendingSwapResumer(
    private val entry: JournalEntry,
    private val installer: MrpackInstaller
) : suspend (CoroutineScope) -> LauncherInstance? {
    override suspend fun invoke(scope: CoroutineScope): LauncherInstance? {
        // Without an instanceDir value it returns null at once and leaves the journal entry
        // untouched.
        val instanceDir = entry.data["instanceDir"]?.let(Path::of) ?: return null
        if (entry.phase != "SWAP") {
            // Interrupted before the swap: discard staging and clear the journal entry.
            instanceDir.resolve(".hf/staging").toFile().deleteRecursively()
            JournalStore.clear(entry.key)
            return null
        }
        val pending = instanceDir.resolve(".hf/pending.mrpack")
        // A swap cannot resume without the saved pack, so the entry is cleared instead of being
        // retried on every start.
        if (!Files.isRegularFile(pending)) {
            FileLogger.warn("Pack swap journal without pending.mrpack in $instanceDir; marking for repair")
            JournalStore.clear(entry.key)
            return null
        }
        FileLogger.info("Resuming interrupted pack update in $instanceDir")
        // The identity lambda replaces the transform that the original ApplyPackUpdate caller
        // passed, because that transform is not stored in the journal.
        return installer.runStagedUpdate(entry, instanceDir) { instance -> instance }
    }
}
