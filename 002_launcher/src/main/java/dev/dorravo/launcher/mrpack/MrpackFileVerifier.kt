/*
 * Checks a pack's files on disk against its manifest and re-downloads the ones that fail. The
 * manifest is read from the instance's game directory, and client-unsupported entries are dropped.
 * Each remaining file is checked for existence and then for its SHA-1 or SHA-512 hash. Broken
 * paths are recorded, and those with a URL become tasks with the expected hashes, which go to the
 * downloader in one batch.
 */
package dev.dorravo.launcher.mrpack

import dev.dorravo.launcher.download.DownloadTask
import dev.dorravo.launcher.download.Downloader
import dev.dorravo.launcher.instance.LauncherInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/**
 * Проверяет SHA1/SHA512 всех файлов сборки на диске.
 * Битые или отсутствующие файлы переустанавливает через [downloader].
 */
class MrpackFileVerifier(private val downloader: Downloader) {

    suspend fun verify(
        instance:   LauncherInstance,
        onProgress: (status: String) -> Unit,
    ): PackRepairResult = withContext(Dispatchers.IO) {
        val gameDir  = Path.of(instance.gameDir)
        val manifest = MrpackReader.readManifest(gameDir)
            ?: error("Индекс сборки не найден. Переустановите сборку из каталога.")

        // A file is checked when it has no env map or when its client value is anything other than
        // "unsupported".
        val clientFiles = manifest.files.filter { it.env?.get("client") != "unsupported" }
        onProgress("Проверка ${clientFiles.size} файлов…")

        val corrupted = mutableListOf<String>()
        val repairTasks = mutableListOf<DownloadTask>()
        val baseDir = gameDir.toAbsolutePath().normalize()

        clientFiles.forEach { file ->
            val dest      = baseDir.resolve(file.path).normalize()
            // An entry whose path resolves outside the game directory, such as "../x", is skipped
            // entirely.
            if (!dest.startsWith(baseDir)) return@forEach
            val expectSha1   = file.hashes["sha1"]
            val expectSha512 = file.hashes["sha512"]
            val isBroken     = !Files.exists(dest) || run {
                when {
                    // When both hashes exist, SHA-1 wins; the expected value is lowercased to
                    // match the lowercase hex digests.
                    expectSha1   != null -> sha1Of(dest)   != expectSha1.lowercase()
                    expectSha512 != null -> sha512Of(dest) != expectSha512.lowercase()
                    else                 -> false // нет хэша — проверяем только наличие
                }
            }
            if (isBroken) {
                corrupted += file.path
                // A broken file without a URL still counts as corrupted, so corrupted can hold
                // more paths than repairTasks.
                val url = file.downloads.firstOrNull() ?: return@forEach
                repairTasks += DownloadTask(
                    taskId       = file.path,
                    url          = url,
                    destination  = dest,
                    sha1         = expectSha1,
                    sha512       = expectSha512,
                )
            }
        }

        if (repairTasks.isEmpty()) {
            onProgress("Все файлы в порядке")
            return@withContext PackRepairResult(clientFiles.size, 0, emptyList())
        }

        onProgress("Восстановление ${repairTasks.size} файлов…")
        downloader.downloadAll(repairTasks)
        PackRepairResult(clientFiles.size, repairTasks.size, corrupted)
    }

    private fun sha1Of(path: Path): String {
        val md = MessageDigest.getInstance("SHA-1")
        md.update(Files.readAllBytes(path))
        // Each byte becomes two lowercase hex digits; for example, byte -1 gives "ff".
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun sha512Of(path: Path): String {
        val md = MessageDigest.getInstance("SHA-512")
        md.update(Files.readAllBytes(path))
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
