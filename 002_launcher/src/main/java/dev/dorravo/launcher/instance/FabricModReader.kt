/*
 * Reads a jar's fabric.mod.json into FabricModMetadata, keeping only dependencies on other mods
 * and flattening each version requirement to a string; a missing file, missing entry or decode
 * failure gives null.
 */
package dev.dorravo.launcher.instance

import java.nio.file.Path
import java.util.zip.ZipFile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

object FabricModReader {
    // Dependencies on the game, Java or the loaders themselves are not mods to install
    private val ignoredModIds = setOf(
        "minecraft",
        "java",
        "fabricloader",
        "fabric",
        "forge",
        "neoforge"
    )

    /**
     * Unknown keys in fabric.mod.json are skipped rather than failing the decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    fun readFabricMod(modJarPath: Path): FabricModMetadata? {
        if (!modJarPath.toFile().isFile) return null
        // Zip and JSON exceptions become null through getOrNull.
        return runCatching {
            ZipFile(modJarPath.toFile()).use { zip ->
                val entry = zip.getEntry("fabric.mod.json") ?: return null
                val text = zip.getInputStream(entry).bufferedReader().readText()
                val dto = json.decodeFromString(FabricModJson.serializer(), text)
                // For example, depends {"minecraft": ">=1.20", "sodium": [">=0.5", "<0.6"]}
                // becomes {"sodium": ">=0.5 / <0.6"}.
                FabricModMetadata(
                    id = dto.id,
                    depends = dto.depends.filterKeys { it !in ignoredModIds }.mapValues { versionRange(it.value) },
                    suggests = dto.suggests.filterKeys { it !in ignoredModIds }.mapValues { versionRange(it.value) }
                )
            }
        }.getOrNull()
    }

    // A version requirement is one range or a list of ranges
    private fun versionRange(value: JsonElement): String =
        (value as? JsonArray)?.joinToString(" / ") { it.jsonPrimitive.content } ?: value.jsonPrimitive.content
}
