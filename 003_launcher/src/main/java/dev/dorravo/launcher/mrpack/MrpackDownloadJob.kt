/*
 * Decides whether one manifest file needs downloading and, if so, builds its DownloadTask. It
 * returns null when the file already matches the manifest's size and hashes, or when a path cannot
 * be resolved. A file that exists only under its ".disabled" name is checked and downloaded under
 * that name, so its disabled state is kept.
 */
package dev.dorravo.launcher.mrpack

import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.files.SafePaths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import java.nio.file.Files
import java.nio.file.Path

internal class MrpackDownloadJob(
    private val heldSemaphore: Semaphore,
    private val targetPath: Path,
    private val fileName: String,
    private val installer: MrpackInstaller,
    private val manifestFile: MrpackFile,
    private val instanceRoot: Path,
) : suspend (CoroutineScope) -> DownloadTask? {
    override suspend fun invoke(scope: CoroutineScope): DownloadTask? {
        // The semaphore is held for the whole hash check and always released in the finally block,
        // which bounds how many jobs hash files at once.
        heldSemaphore.acquire()
        try {
            val target = SafePaths.resolveWithin(targetPath, fileName) ?: return null
            val disabled = target.resolveSibling(target.fileName.toString() + ".disabled")
            // The ".disabled" copy counts only when the plain file is absent, so if both exist the
            // plain file is the one checked.
            val isDisabled = !Files.exists(target) && Files.isRegularFile(disabled)
            val probe = if (isDisabled) disabled else target

            if (MrpackInstaller.matchesHashes(probe, manifestFile)) return null

            // Only HTTPS mirrors are accepted. A manifest entry with none fails the job instead of
            // being skipped.
            val url = manifestFile.downloads.firstOrNull { it.startsWith("https://") }
                ?: throw IllegalStateException("No HTTPS download for $fileName")
            val destination = SafePaths.resolveWithin(
                instanceRoot,
                if (isDisabled) "$fileName.disabled" else fileName,
            ) ?: return null

            return DownloadTask(
                id = fileName,
                url = url,
                destination = destination,
                expectedSha1 = manifestFile.hashes["sha1"],
                expectedSha512 = manifestFile.hashes["sha512"],
                expectedTotalBytes = manifestFile.fileSize?.takeIf { it > 0 },
            )
        } finally {
            heldSemaphore.release()
        }
    }
}
