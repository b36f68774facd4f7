/*
 * Copies every file stored under the pack's overrides/ folder into the instance directory, keeping
 * the path below that prefix. Entry names are converted to forward slashes first, so entries
 * written with backslashes still match. Directory entries are skipped, parent folders are created
 * when needed, and existing files are overwritten.
 */
package dev.dorravo.launcher.mrpack

import dev.dorravo.launcher.files.paths.resolveInside

import java.io.FileOutputStream
import java.nio.file.Path
import java.util.zip.ZipFile
import kotlin.io.path.createDirectories

object MrpackOverridesExtractor {
  @JvmStatic
  fun extractOverrides(
    mrpackPath: Path,
    instanceDir: Path,
  ) {
    ZipFile(mrpackPath.toFile()).use { zip ->
      zip.entries().asSequence().forEach { entry ->
        val name = entry.name.replace('\\', '/')
        if (entry.isDirectory || name.endsWith("/")) return@forEach
        if (!name.startsWith("overrides/")) return@forEach
        val relative = name.removePrefix("overrides/")
        // Entries that would land outside the instance directory are skipped
        val safeTarget = resolveInside(instanceDir, relative) ?: return@forEach
        safeTarget.parent?.createDirectories()
        zip.getInputStream(entry).use { input ->
          FileOutputStream(safeTarget.toFile()).use { input.copyTo(it) }
        }
      }
    }
  }
}
