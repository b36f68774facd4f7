/*
 * Derives installed project ids from the instance's pack manifest and decides which dependencies
 * count as required.
 */
package dev.dorravo.launcher.modrinth

import dev.dorravo.launcher.instance.ModDependencyKind
import dev.dorravo.launcher.mrpack.MrpackManager
import java.nio.file.Path

object InstalledModIds {
    @JvmStatic
    fun installedProjectIds(instanceDir: Path): Set<String> {
        val index = MrpackManager.readManifest(instanceDir) ?: return emptySet()
        // An entry counts only if one of its download URLs yields a project id and its file still
        // exists on disk; a missing manifest gives an empty set.
        return index.files.mapNotNull { file ->
            val projectId = file.downloads.firstNotNullOfOrNull { url ->
                MrpackManager.extractProjectId(url)
            } ?: return@mapNotNull null
            if (!instanceDir.resolve(file.path).toFile().exists()) return@mapNotNull null
            projectId
        }.toSet()
    }

    @JvmStatic
    fun isRequiredDependency(dependency: ModrinthVersionDependency): Boolean =
        dependency.projectId?.isNotBlank() == true &&
            ModDependencyKind.fromString(dependency.dependencyType) == ModDependencyKind.REQUIRED
}
