/*
 * Unpacks the platform native jars listed in a version's libraries into a natives directory, for
 * plain, Fabric and NeoForge installs. Every public method ends in extractNatives, which filters
 * libraries through LibraryRules, extracts the matching jars into a temporary sibling directory,
 * writes an .extracted marker there and then swaps it in for the real directory. NeoForge installs
 * also parse the profile file and resolve each profile library's jar path.
 */
package dev.dorravo.launcher.minecraft

import dev.dorravo.launcher.fabric.FabricInstance
import dev.dorravo.launcher.neoforge.NeoForgeInstance
import dev.dorravo.launcher.neoforge.NeoForgeProfileJson
import dev.dorravo.launcher.storage.SafeFileStore
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

object LibraryInstaller {
    /**
     * Unknown keys in the profile JSON are ignored instead of making decoding fail.
     */
    private val json = Json { configureJson() }

    fun installFabricLibraries(instance: FabricInstance, nativesDir: Path) {
        extractNatives(
            libraries = instance.base.versionJson.libraries,
            librariesDir = instance.base.librariesDir,
            nativesDir = nativesDir
        )
    }

    fun installVersionLibraries(version: GameVersion, nativesDir: Path) {
        extractNatives(
            libraries = version.versionJson.libraries,
            librariesDir = version.librariesDir,
            nativesDir = nativesDir
        )
    }

    fun installNeoForgeVersion(instance: NeoForgeInstance, nativesDir: Path) {
        resolveNeoForgeLibraries(instance, nativesDir)
    }

    fun installNeoForgeLibraries(instance: NeoForgeInstance, nativesDir: Path) {
        resolveNeoForgeLibraries(instance, nativesDir)
    }

    private fun resolveNeoForgeLibraries(instance: NeoForgeInstance, nativesDir: Path) {
        extractNatives(
            libraries = instance.base.versionJson.libraries,
            librariesDir = instance.base.librariesDir,
            nativesDir = nativesDir
        )

        val profile = json.decodeFromString(NeoForgeProfileJson.serializer(), instance.profileFile.readText())
        profile.libraries.forEach { library ->
            val parts = library.name.split(":")
            if (parts.size < 3) return@forEach
            // Maps a group:artifact:version name to a Maven-style path, e.g. "a.b:c:1.0" becomes
            // "a/b/c/1.0/c-1.0.jar"; any classifier part is left out.
            val relativePath = "${parts[0].replace('.', '/')}/${parts[1]}/${parts[2]}/${parts[1]}-${parts[2]}.jar"
            val libraryPath = instance.base.librariesDir.resolve(relativePath)
            // The result is not acted upon; missing profile libraries are not handled here.
            libraryPath.exists()
        }
    }

    private fun extractNatives(
        libraries: List<Library>,
        librariesDir: Path,
        nativesDir: Path
    ) {
        val extractedMarker = nativesDir.resolve(".extracted")
        val nativeClassifier = LibraryRules.nativesClassifier()
        val hasNatives = libraries.any { library ->
            LibraryRules.applies(library) && library.downloads?.classifiers?.containsKey(nativeClassifier) == true
        }
        // Natives are expected but the directory holds nothing besides the marker: extract again.
        val onlyMarkerPresent = hasNatives && nativesDir.toFile().list()?.all { it == ".extracted" } == true
        // Extraction is skipped only when the marker exists and the directory isn't marker-only
        // while natives are expected.
        if (extractedMarker.exists() && !onlyMarkerPresent) return

        val tempDir = nativesDir.resolveSibling("${nativesDir.fileName}.tmp")
        // Clears what an earlier run left if it stopped before the move, so stale files can't end
        // up in the new directory.
        tempDir.toFile().deleteRecursively()
        tempDir.createDirectories()
        libraries.forEach { library ->
            if (!LibraryRules.applies(library)) return@forEach
            extractNativeLibrary(library, librariesDir, tempDir)
        }

        // The marker is written inside the temp directory so it reaches nativesDir only together
        // with a fully extracted set; if any extraction throws, nativesDir keeps its old contents.
        SafeFileStore.writeText(tempDir.resolve(".extracted"), "ok", false)
        nativesDir.toFile().deleteRecursively()
        Files.move(tempDir, nativesDir)
    }

    private fun extractNativeLibrary(
        library: Library,
        librariesDir: Path,
        targetDir: Path
    ) {
        val nativeClassifier = LibraryRules.nativesClassifier()
        val classifiers = library.downloads?.classifiers ?: return
        if (!classifiers.containsKey(nativeClassifier)) return
        // Builds the classifier jar path from the plain one, e.g. "org.lwjgl:lwjgl:3.3.1" with
        // classifier natives-linux gives org/lwjgl/lwjgl/3.3.1/lwjgl-3.3.1-natives-linux.jar.
        val jarPath = librariesDir.resolve(library.name.asLibraryPath().replace(".jar", "-$nativeClassifier.jar"))
        // A missing jar aborts the whole extraction with an IllegalStateException naming the file.
        if (!jarPath.exists()) error("Не найдена нативная библиотека ${jarPath.fileName}. Запустите «Проверить файлы» для сборки.")

        // Entries whose names start with any exclude prefix are not copied; with no extract block,
        // nothing is excluded.
        val excludePrefixes = library.extract?.exclude.orEmpty()
        val baseDir = targetDir.toAbsolutePath().normalize()
        ZipFile(jarPath.toFile()).use { zip ->
            zip.entries().asSequence()
                .filter { !it.isDirectory }
                .forEach { entry ->
                    if (excludePrefixes.any { entry.name.startsWith(it) }) return@forEach
                    val destination = baseDir.resolve(entry.name).normalize()
                    // Normalizing and checking the prefix keeps every write inside targetDir: an
                    // entry like "../x" resolves outside it and is dropped, and so is a name that
                    // normalizes to the directory itself.
                    if (destination == baseDir || !destination.startsWith(baseDir)) return@forEach
                    destination.parent?.createDirectories()
                    FileOutputStream(destination.toFile()).use { output ->
                        zip.getInputStream(entry).use { input -> input.copyTo(output) }
                        output.fd.sync()
                    }
                }
        }
    }

    /**
     * Parts are group:artifact:version[:classifier[:extension]], e.g. "g.h:a:1:c:zip" gives
     * "g/h/a/1/a-1-c.zip"; fewer than three parts throws IllegalArgumentException.
     */
    private fun String.asLibraryPath(): String {
        val parts = split(":")
        require(parts.size >= 3) { "Invalid library name: $this" }
        val group = parts[0]
        val artifact = parts[1]
        val version = parts[2]
        val classifier = parts.getOrNull(3)
        val extension = parts.getOrNull(4) ?: "jar"
        val fileName = if (classifier != null) "$artifact-$version-$classifier.$extension" else "$artifact-$version.$extension"
        return "${group.replace('.', '/')}/$artifact/$version/$fileName"
    }

    private fun JsonBuilder.configureJson() {
        ignoreUnknownKeys = true
    }
}
