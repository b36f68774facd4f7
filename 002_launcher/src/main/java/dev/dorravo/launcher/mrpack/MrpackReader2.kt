/*
 * Opens a zip archive, reads its modrinth.index.json entry as text, and decodes it into an
 * MrpackManifest with a single shared Json instance.
 */
package dev.dorravo.launcher.mrpack

import kotlinx.serialization.json.Json
import java.nio.file.Path
import java.util.zip.ZipFile
import kotlin.io.path.name

object MrpackReader2 {
    private val json = Json {
        b()
    }

    @JvmStatic
    fun readManifest(path: Path): MrpackManifest {
        ZipFile(path.toFile()).use { zip ->
            val entry = zip.getEntry("modrinth.index.json") ?: error("modrinth.index.json not found in ${path.name}")
            return json.decodeFromString(MrpackManifest.serializer(), zip.getInputStream(entry).bufferedReader().readText())
        }
    }
}
