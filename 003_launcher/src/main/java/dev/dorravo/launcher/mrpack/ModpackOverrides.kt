/*
 * Copies a modpack archive's override files into an instance directory and later removes the ones
 * a newer archive no longer provides. Entries under "overrides/" and then "client-overrides/"
 * become instance-relative paths, and each target goes through resolveOverridePath before it is
 * touched. backupOverwrittenFiles copies files that would be replaced into a backup directory, and
 * extractOverrides writes the entries and records their paths in .hf/overrides.txt.
 * deleteStaleOverrides reads that list, so it must run before extractOverrides, which overwrites
 * it.
 */
package dev.dorravo.launcher.mrpack

import dev.dorravo.launcher.files.SafePaths
import dev.dorravo.launcher.storage.SafeFileStore
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.zip.ZipFile
import kotlin.io.path.createDirectories
import kotlin.io.path.isRegularFile

internal object ModpackOverrides {
    /**
     * Only files whose lowercased top-level folder is in this set can be deleted as stale, so
     * "Mods/a.jar" qualifies and "config/b.txt" never does.
     */
    private val managedDirectories = setOf("mods", "resourcepacks", "shaderpacks")

    fun backupOverwrittenFiles(
        archive: Path,
        instance: Path,
        backup: Path,
    ) {
        ZipFile(archive.toFile()).use { zip ->
            zip.findOverrideEntries().forEach { (_, relativePath) ->
                val target = instance.resolveOverridePath(relativePath)
                // Only an existing regular file is backed up, because a missing target means the
                // override overwrites nothing.
                if (target.isRegularFile()) {
                    val backupTarget = SafePaths.resolveWithinOrThrow(backup, relativePath, "Modpack backup")
                    // An existing backup is left as is, so repeated calls keep the first copy,
                    // taken before any override replaced the file.
                    if (!backupTarget.isRegularFile()) {
                        backupTarget.parent?.createDirectories()
                        SafeFileStore.copyAtomically(target, backupTarget)
                    }
                }
            }
        }
    }

    fun extractOverrides(
        archive: Path,
        instance: Path,
    ) {
        // A set lists a path found under both prefixes once; its content is written twice, and the
        // client-overrides copy, written last, is what remains.
        val paths = mutableSetOf<String>()
        ZipFile(archive.toFile()).use { zip ->
            zip.findOverrideEntries().forEach { (entry, relativePath) ->
                val target = instance.resolveOverridePath(relativePath)
                target.parent?.createDirectories()
                val content = zip.getInputStream(entry).use { it.readBytes() }
                SafeFileStore.writeBytes(target, content, atomic = false)
                // Stored with forward slashes so the entries match the form deleteStaleOverrides
                // compares against.
                paths += relativePath.replace('\\', '/')
            }
        }
        val list = overridesListFile(instance)
        val content = paths.joinToString("\n").toByteArray(Charsets.UTF_8)
        SafeFileStore.writeBytes(list, content, atomic = false)
    }

    fun deleteStaleOverrides(
        archive: Path,
        instance: Path,
        keep: Set<String>,
    ) {
        val list = overridesListFile(instance)
        // With no recorded list nothing is deleted.
        if (!list.isRegularFile()) return
        val previous = list.toFile().readLines(Charsets.UTF_8)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        val archived =
            ZipFile(archive.toFile()).use { zip ->
                zip
                    .findOverrideEntries()
                    .map { (_, path) -> path.replace('\\', '/') }
                    .toSet()
            }
        // Example: the list holds "mods/a.jar" and "config/b.txt" and the new archive has only
        // "mods/c.jar", so a.jar is deleted and b.txt stays because config is not managed.
        previous
            .filterNot { it in archived || it in keep }
            .filter { it.substringBefore('/').lowercase(Locale.ROOT) in managedDirectories }
            .forEach { relativePath ->
                val file = runCatching { instance.resolveOverridePath(relativePath) }.getOrNull() ?: return@forEach
                Files.deleteIfExists(file)
                val suffix = ".disabled"
                // For "mods/a.jar" this also deletes "mods/a.jar.disabled".
                val disabled = file.resolveSibling("${file.fileName}$suffix")
                Files.deleteIfExists(disabled)
            }
    }

    private fun overridesListFile(instance: Path): Path {
        val file = instance.resolve(".hf").resolve("overrides.txt")
        // Creates the .hf directory as a side effect, even when the caller only reads the list.
        file.parent.createDirectories()
        return file
    }

    private fun ZipFile.findOverrideEntries() =
        sequenceOf("overrides/", "client-overrides/").flatMap { prefix ->
            entriesWithPrefix(prefix)
        }

    private fun Path.resolveOverridePath(relativePath: String): Path {
        val normalized = relativePath.replace('\\', '/')
        require(
            !normalized.startsWith('/') &&
                !normalized.contains(':') &&
                normalized.split('/').none { it == ".." },
        ) { "Unsafe modpack override: $relativePath" }
        val target = SafePaths.resolveWithinOrThrow(this, normalized, "Modpack override")
        // The launcher's own data and the player's worlds must never be overwritten by a modpack.
        val top = toAbsolutePath().normalize().relativize(target).getName(0).toString().lowercase(Locale.ROOT)
        require(top != ".hf" && top != "saves") { "Protected modpack path: $relativePath" }
        return target
    }

    private fun ZipFile.entriesWithPrefix(prefix: String) =
        entries().iterator().asSequence().mapNotNull { entry ->
            val name = entry.name.replace('\\', '/')
            // The prefix is stripped, so "overrides/mods/a.jar" yields "mods/a.jar"; folder
            // entries yield nothing.
            if (entry.isDirectory || !name.startsWith(prefix) || name.endsWith("/")) {
                null
            } else {
                entry to name.removePrefix(prefix)
            }
        }

}
