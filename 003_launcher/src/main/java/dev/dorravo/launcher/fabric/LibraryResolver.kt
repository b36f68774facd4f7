/*
 * Turns one library name into a DownloadTask holding a repository URL, a jar destination under the
 * libraries directory and a SHA-1 fetched while holding a shared semaphore permit.
 */
package dev.dorravo.launcher.fabric

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.download.DownloadTask
import kotlinx.coroutines.sync.Semaphore

internal class LibraryResolver(
    private val library: FabricProfileLibrary,
    private val semaphore: Semaphore,
    private val siteClient: FabricInstaller,
) {
    suspend fun resolve(): DownloadTask? {
        val parts = library.name.split(":")
        // Names with fewer than three colon parts yield no task; parts after the version are
        // ignored.
        if (parts.size < 3) return null
        val group = parts[0].replace('.', '/')
        val artifact = parts[1]
        val version = parts[2]
        val repo = library.url ?: "https://maven.fabricmc.net/"
        // For example, "a.b:c:1" gives "a/b/c/1/c-1.jar".
        val relativePath = "$group/$artifact/$version/$artifact-$version.jar"
        val librariesDir = LauncherPaths.minecraftMetaDir.resolve("libraries")
        val dest = librariesDir.resolve(relativePath)
        // Parts containing ".." segments could resolve outside librariesDir, so such names are
        // rejected.
        if (!dest.normalize().startsWith(librariesDir.normalize())) return null
        semaphore.acquire()
        // Releasing in finally returns the permit even when the fetch throws.
        val sha1 = try {
            siteClient.fetchSha1(repo, relativePath)
        } finally {
            semaphore.release()
        }
        return DownloadTask(library.name, repo + relativePath, dest, sha1)
    }
}
