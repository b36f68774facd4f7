/*
 * Applies a modpack file as an update to an instance in journaled phases, so that an interrupted
 * run can either be discarded or resumed. It reads the manifest and saves the pack and the current
 * manifest under the instance's .hf work directory. It then records a DOWNLOAD journal entry and
 * checks every listed file in parallel, downloading into staging only the files that need it. For
 * an update of an existing pack, it also backs up user-modified config files. It then marks the
 * entry as SWAP and hands it to the installer's staged update, the same call that
 * PendingSwapResumer makes for an interrupted run.
 */
package dev.dorravo.launcher.mrpack

import dev.dorravo.launcher.download.FileDownloader
import dev.dorravo.launcher.download.HashCache
import dev.dorravo.launcher.files.SafePaths
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.recovery.JournalStore
import dev.dorravo.launcher.storage.SafeFileStore
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/**
 * Stages a prepared pack update: downloads the pack files into a staging directory, then swaps.
 */
class ApplyPackUpdate(
    private val packFile: Path,
    private val onProgress: (String) -> Unit,
    private val language: String,
    private val instanceDir: Path,
    private val versionId: String?,
    private val installer: MrpackInstaller,
    private val transform: (LauncherInstance) -> LauncherInstance
) : suspend (CoroutineScope) -> LauncherInstance {
    override suspend fun invoke(scope: CoroutineScope): LauncherInstance {
        val manifest = ModpackReader.readManifest(packFile)

        // Each progress message uses the English text only when language is exactly "en" and the
        // other string for any other value.
        onProgress(if (language == "en") "Updating \u201c${manifest.name}\u201d\u2026" else "\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u00ab${manifest.name}\u00bb\u2026")

        val workDir = instanceDir.resolve(".hf")
        val stagingDir = workDir.resolve("staging")

        // Staging is kept only when a previous run already reached the swap phase.
        val dirName = MrpackInstaller.packDirName(instanceDir)
        // A missing journal entry yields null, which is not "SWAP", so staging is wiped unless an
        // earlier run was interrupted mid-swap.
        if (JournalStore.load(dirName)?.phase != "SWAP") {
            stagingDir.toFile().deleteRecursively()
        }

        // Persist the pack and the current manifest next to the staging data.
        val pending = workDir.resolve("pending.mrpack")
        // The skip covers runs started from pending.mrpack itself, where copying would target its
        // own source.
        if (packFile.toAbsolutePath() != pending.toAbsolutePath()) {
            SafeFileStore.copyAtomically(packFile, pending)
        }
        val prevManifest = workDir.resolve("modrinth.index.prev.json")
        val currentManifest = MrpackManager.manifestPath(instanceDir)
        if (Files.exists(currentManifest)) {
            SafeFileStore.copyAtomically(currentManifest, prevManifest)
        } else {
            // With no current manifest, a stale previous copy is removed so it cannot describe an
            // older install.
            Files.deleteIfExists(prevManifest)
        }

        // The journal data carries instanceDir, which PendingSwapResumer needs to locate this
        // work, and carries modrinthVersionId only when versionId is set.
        val entry = JournalStore.create(
            dirName,
            "PACK_UPDATE",
            "DOWNLOAD",
            mapOf("instanceDir" to instanceDir.toString()) +
                (versionId?.let { mapOf("modrinthVersionId" to it) } ?: emptyMap())
        )

        // Check every pack file in parallel; each job yields a download task or null.
        val toDownload = coroutineScope {
            val limit = Semaphore(FileDownloader.DEFAULT_PARALLELISM)
            // All jobs share one semaphore, so at most DEFAULT_PARALLELISM checks run at once even
            // though each is started with async.
            val tasks = indexFiles(manifest).map { (relativePath, hashes) ->
                async(Dispatchers.IO, block = MrpackDownloadJob(limit, instanceDir, relativePath, installer, hashes, stagingDir))
            }.awaitAll()
            val downloads = tasks.filterNotNull()
            // The hash cache is saved once, after every check has finished, rather than once per
            // file.
            HashCache.save()
            downloads
        }

        if (toDownload.isEmpty()) {
            onProgress(if (language == "en") "Files are up to date" else "\u0424\u0430\u0439\u043b\u044b \u0430\u043a\u0442\u0443\u0430\u043b\u044c\u043d\u044b")
        } else {
            onProgress(if (language == "en") "Downloading ${toDownload.size} files\u2026" else "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 ${toDownload.size} \u0444\u0430\u0439\u043b\u043e\u0432\u2026")
            installer.hashVerifier.downloadAll(toDownload)
        }

        // On an update of an existing pack, back up locally modified pack configs once
        // before they are overwritten.
        if (versionId != null) {
            // Naming the folder by the journal entry's start time gives each update run its own
            // backup set.
            val backupDir = workDir.resolve("override-backups").resolve(entry.startedAt.toString())
            for ((relativePath, hashes) in indexFiles(manifest)) {
                // The first path segment is matched case-insensitively, so "Config/a.toml" counts
                // but "config.txt" or "mods/config/x" do not.
                val top = relativePath.substringBefore('/').lowercase()
                if (top != "config") continue
                val target = SafePaths.resolveWithinOrThrow(instanceDir, relativePath, "Modpack config")
                if (Files.isRegularFile(target) && !MrpackInstaller.matchesHashes(target, hashes)) {
                    val backup = SafePaths.resolveWithinOrThrow(backupDir, relativePath, "Modpack backup")
                    // An existing backup is never replaced, so the first saved copy of the user's
                    // edit survives repeated runs.
                    if (!Files.isRegularFile(backup)) {
                        backup.parent?.let(Files::createDirectories)
                        SafeFileStore.copyAtomically(target, backup)
                    }
                }
            }
            ModpackOverrides.backupOverwrittenFiles(pending, instanceDir, backupDir)
        }

        onProgress(if (language == "en") "Applying update\u2026" else "\u041f\u0440\u0438\u043c\u0435\u043d\u0435\u043d\u0438\u0435 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f\u2026")
        // The SWAP phase is saved before the swap starts, so an interruption from here on keeps
        // staging and lets PendingSwapResumer finish the job.
        val swapEntry = entry.copy(phase = "SWAP")
        JournalStore.save(swapEntry)
        return installer.runStagedUpdate(swapEntry, instanceDir, transform)
    }
}
