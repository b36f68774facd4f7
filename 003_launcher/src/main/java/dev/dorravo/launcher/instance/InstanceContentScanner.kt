/*
 * Builds an inventory of an instance's mods, shader packs, resource packs and datapacks by looking
 * in four fixed subfolders of the instance directory. scan makes one pass per subfolder, turns
 * each accepted path into an entry through createEntry, and sorts all entries into one summary.
 * The mods pass walks the whole subtree and keeps only regular files. The other passes look one
 * level deep and also accept folders, whose size is the sum of the files inside. The name checks
 * strip the disabled suffix first, so a disabled file is still listed, with enabled set to false.
 */
package dev.dorravo.launcher.instance

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

object InstanceContentScanner {

    private val modExtensions = setOf("jar", "zip", "litemod")
    /**
     * Shared by the shader, resource pack and datapack checks, which also accept names with no
     * extension.
     */
    private val packExtensions = setOf("zip", "jar", "mcpack")

    @JvmStatic
    fun scan(instanceDir: Path): InstanceContentSummary {
        // A missing instance folder gives an empty summary; a missing subfolder is handled per
        // pass in scanDirectory and collectDatapacks.
        if (!instanceDir.toFile().exists()) {
            return InstanceContentSummary(emptyList())
        }

        val entries = mutableListOf<InstanceContentEntry>()
        entries += scanDirectory(instanceDir, instanceDir.resolve("mods"), ContentType2.MODS, { name -> isModCandidate(name) }, true)
        entries += scanDirectory(instanceDir, instanceDir.resolve("shaderpacks"), ContentType2.SHADERS, { name -> isShaderCandidate(name) })
        entries += scanDirectory(instanceDir, instanceDir.resolve("resourcepacks"), ContentType2.RESOURCEPACKS, { name -> isResourcePackCandidate(name) })
        entries += collectDatapacks(instanceDir, instanceDir.resolve("datapacks"))

        // Entries are grouped by the declaration order of ContentType2, then ordered by name
        // without the disabled suffix and ignoring case, so "B.jar" sorts after "a.jar".
        return InstanceContentSummary(
            entries.sortedWith(
                compareBy<InstanceContentEntry>(
                    { it.category.ordinal },
                    { DisabledFiles.stripDisabledSuffix(it.name).lowercase() }
                )
            )
        )
    }

    private fun scanDirectory(
        root: Path,
        dir: Path,
        category: ContentType2,
        predicate: (String) -> Boolean,
        recursive: Boolean = false
    ): List<InstanceContentEntry> {
        if (!dir.isDirectory()) {
            return emptyList()
        }
        // Directory names go through the same predicate, so a folder with no dot in its name
        // passes the shader and resource pack checks.
        return if (!recursive) {
            Files.list(dir).use { stream ->
                stream
                    .filter { path -> path.isFileEntry() || path.isDirectory() }
                    .filter { path -> predicate(path.name) }
                    .map { path -> createEntry(root, category, path, if (path.isDirectory()) directorySize(path) else Files.size(path)) }
                    .toList()
            }
        } else {
            // The walk also yields dir itself and any subfolders; the regular-file filter drops
            // them.
            Files.walk(dir).use { stream ->
                stream
                    .filter { path -> path.isFileEntry() }
                    .filter { path -> predicate(path.fileName.toString()) }
                    .map { path -> createEntry(root, category, path, Files.size(path)) }
                    .toList()
            }
        }
    }

    private fun collectDatapacks(root: Path, dir: Path): List<InstanceContentEntry> {
        if (!dir.isDirectory()) {
            return emptyList()
        }
        return Files.list(dir).use { stream ->
            stream
                .filter { path ->
                    when {
                        // Pack files need a pack extension, while any folder counts as an unpacked
                        // datapack.
                        path.isRegularFile() -> path.name.hasPackExtension()
                        path.isDirectory() -> true
                        else -> false
                    }
                }
                .map { path ->
                    when {
                        path.isRegularFile() -> createEntry(root, ContentType2.DATAPACKS, path, Files.size(path))
                        path.isDirectory() -> createEntry(root, ContentType2.DATAPACKS, path, directorySize(path))
                        else -> null
                    }
                }
                .filter { it != null }
                .map { it!! }
                .toList()
        }
    }

    private fun createEntry(root: Path, category: ContentType2, path: Path, sizeBytes: Long): InstanceContentEntry {
        // Backslashes become forward slashes so the path reads the same on every OS, e.g. root
        // /inst and /inst/mods/a/b.jar give "mods/a/b.jar".
        val relativePath = root.relativize(path).toString().replace('\\', '/')
        return InstanceContentEntry(
            name = path.name,
            category = category,
            sizeBytes = sizeBytes,
            relativePath = relativePath,
            filePath = path.toString(),
            enabled = !DisabledFiles.isDisabledName(path.name)
        )
    }

    @JvmStatic
    fun isModCandidate(fileName: String): Boolean {
        val name = DisabledFiles.stripDisabledSuffix(fileName)
        // "Foo.JAR" gives "jar" and passes; "Foo" has no dot, gives "", and fails.
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext in modExtensions
    }

    @JvmStatic
    fun isShaderCandidate(fileName: String): Boolean {
        val name = DisabledFiles.stripDisabledSuffix(fileName)
        if (name.isBlank()) {
            return false
        }
        val lowered = name.lowercase()
        val ext = lowered.substringAfterLast('.', "")
        // Accepts names with no extension, which lets unpacked shader folders through, or with a
        // zip, jar or mcpack extension.
        if (ext.isEmpty() || ext in packExtensions || ext == "zip") {
            return true
        }
        return false
    }

    @JvmStatic
    fun isResourcePackCandidate(fileName: String): Boolean = fileName.hasPackExtension()

    private fun String.hasPackExtension(): Boolean {
        // substringAfterLast returns "" when there is no dot, so "pack" passes while "pack.txt"
        // does not.
        val ext = DisabledFiles.stripDisabledSuffix(this).substringAfterLast('.', "").lowercase()
        return ext.isEmpty() || ext in packExtensions
    }

    /**
     * Counts regular files at any depth; an empty folder gives 0.
     */
    private fun directorySize(path: Path): Long {
        Files.walk(path).use { stream ->
            return stream
                .filter { it.isFileEntry() }
                .mapToLong { Files.size(it) }
                .sum()
        }
    }

    private fun Path.isFileEntry(): Boolean = isRegularFile()
}
