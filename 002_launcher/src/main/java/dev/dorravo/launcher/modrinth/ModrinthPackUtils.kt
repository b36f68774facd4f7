/*
 * Helpers that decide which dependencies are required and which file names the manifest records as
 * present on disk.
 */
package dev.dorravo.launcher.modrinth

import dev.dorravo.launcher.mrpack.MrpackReader
import java.nio.file.Path

object ModrinthPackUtils {
    /**
     * A null or blank project id is never required, whatever its type.
     */
    @JvmStatic
    fun isRequiredDependency(dependency: ModrinthVersionDependency): Boolean =
        !dependency.projectId.isNullOrBlank() && DependencyType.fromName(dependency.dependencyType) == DependencyType.REQUIRED

    @JvmStatic
    fun listInstalledFiles(gameDir: Path): Set<String> {
        val manifest = MrpackReader.read(gameDir) ?: return emptySet()
        return manifest.files
            .mapNotNull { file ->
                val name = file.downloads.firstNotNullOfOrNull { MrpackReader.resolveFileName(it) }
                // A file needs a resolvable download name and an existing path.
                if (name != null && gameDir.resolve(file.path).toFile().exists()) name else null
            }
            .toSet()
    }
}
