/*
 * Builds test fixtures on disk: it redirects user.home and the launcher data directory, builds zip
 * archives in memory, and writes minimal Fabric mod jars.
 */
package content

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.config.StorageConfig
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Points the launcher's data at a temporary folder. */
internal fun useTempStorage(dir: Path) {
    System.setProperty("user.home", dir.toString())
    LauncherPaths.setStorageConfig(StorageConfig(launcherDataDir = dir.resolve("data").toString()))
}

/**
 * Each map entry becomes one zip entry holding the text's bytes. use closes the stream, so the
 * archive is complete before out is read.
 */
internal fun zipBytes(entries: Map<String, String>): ByteArray {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        entries.forEach { (name, text) ->
            zip.putNextEntry(ZipEntry(name))
            zip.write(text.toByteArray())
            zip.closeEntry()
        }
    }
    return out.toByteArray()
}

internal fun writeModJar(file: Path, id: String, version: String, depends: Map<String, String> = emptyMap()) {
    // Renders each dependency as a JSON member, so corelib to >=1.0.0 gives "corelib": ">=1.0.0".
    // An empty map gives an empty depends object.
    val deps = depends.entries.joinToString(",") { "\"${it.key}\": \"${it.value}\"" }
    Files.createDirectories(file.parent)
    Files.write(
        file,
        zipBytes(mapOf("fabric.mod.json" to """{"schemaVersion": 1, "id": "$id", "version": "$version", "name": "$id", "depends": {$deps}}""")),
    )
}
