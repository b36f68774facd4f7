/*
 * Turns a mod jar's fabric.mod.json into FabricModMetadata. It returns null when the path is not a
 * file, when the jar has no such entry or no id, or when anything throws. Ids from jars nested
 * under "jars" are read in memory and added to providedIds, so bundled mods count as provided. The
 * depends and suggests maps leave out reserved platform ids and flatten array ranges into one
 * string.
 */
package dev.dorravo.launcher.instance

import java.nio.file.Path
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ModJarReader {

    private val json = Json { configureJson(this) }

    /**
     * toStringMap drops these keys, so game, loader and runtime requirements never show up as mod
     * dependencies.
     */
    private val reservedIds = setOf(
        "minecraft", "java", "fabricloader", "fabric", "forge", "neoforge",
    )

    fun readMetadata(path: Path): FabricModMetadata? {
        if (!path.toFile().isFile) return null
        return try {
            // The inner `return null` leaves readMetadata itself, and `use` closes the zip first.
            ZipFile(path.toFile()).use { zip ->
                val entry = zip.getEntry("fabric.mod.json") ?: return null
                val root = json.parseToJsonElement(
                        zip.getInputStream(entry).reader().buffered().readText(),
                    ).jsonObject

                // Items in "jars" that are not objects, or that have no "file", are skipped. A
                // "jars" value that is not an array gives an empty list.
                val nestedJarPaths = (root["jars"] as? JsonArray ?: emptyList())
                    .mapNotNull { jar ->
                        (jar as? JsonObject)?.get("file")?.let { it.jsonPrimitive.content }
                    }

                // A nested path that is missing from the zip, or has no readable id, adds nothing.
                val nestedIds = nestedJarPaths
                    .mapNotNull { entryName ->
                        readNestedId(zip, entryName)
                    }
                    .toSet()

                // A missing id makes the whole read null. An id that is not a primitive throws,
                // and the catch below also turns that into null.
                FabricModMetadata(
                    id = root["id"]?.let { it.jsonPrimitive.content } ?: return null,
                    name = root["name"]?.let { it.jsonPrimitive.content }?.trim()?.takeUnless(String::isEmpty),
                    depends = root["depends"].toStringMap(),
                    suggests = root["suggests"].toStringMap(),
                    providedIds = root["provides"]
                        .let { it as? JsonArray ?: emptyList() }
                        .mapNotNull { runCatching { it.jsonPrimitive.content }.getOrNull() }
                        .toSet() + nestedIds,
                    description = root["description"]?.let {
                        runCatching { it.jsonPrimitive.content.trim().takeUnless(String::isEmpty) }.getOrNull()
                    },
                    // Unexpanded build template placeholders are not real versions
                    version = root["version"]?.let {
                        runCatching {
                            // "${version}" becomes null, while " 1.2.0 " becomes "1.2.0".
                            it.jsonPrimitive.content.trim().takeUnless { v -> v.isEmpty() || "\${" in v }
                        }.getOrNull()
                    },
                )
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Streams the nested jar and scans its entries in order until the first fabric.mod.json.
     */
    private fun readNestedId(zip: ZipFile, entryName: String): String? {
        val nestedEntry = zip.getEntry(entryName) ?: return null
        return zip.getInputStream(nestedEntry).use { input ->
            ZipInputStream(input).use { nested ->
                var next = nested.nextEntry
                while (next != null) {
                    if (next.name == "fabric.mod.json") {
                        // A parse failure here gives null without scanning the rest of the
                        // entries.
                        return runCatching {
                            json.parseToJsonElement(nested.reader().buffered().readText()).jsonObject["id"]
                                ?.let { it.jsonPrimitive.content }
                        }.getOrNull()
                    }
                    next = nested.nextEntry
                }
                null
            }
        }
    }

    /**
     * {"minecraft":">=1.20","sodium":[">=0.5","<0.6"]} becomes {"sodium":">=0.5 / <0.6"}. Object
     * values become "*".
     */
    private fun JsonElement?.toStringMap(): Map<String, String> {
        val obj = this as? JsonObject ?: return emptyMap()
        return obj
            .filterKeys { it !in reservedIds }
            .mapValues { (_, value) ->
                when (value) {
                    is JsonArray -> value.joinToString(" / ") {
                        runCatching { it.jsonPrimitive.content }.getOrDefault("*")
                    }
                    else -> runCatching { value.jsonPrimitive.content }.getOrDefault("*")
                }
            }
    }

    private fun configureJson(builder: JsonBuilder) {
        builder.isLenient = true
    }
}
