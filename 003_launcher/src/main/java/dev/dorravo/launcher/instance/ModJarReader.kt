package dev.dorravo.launcher.instance

import java.nio.file.Path
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlinx.serialization.c.d
import kotlinx.serialization.c.f
import kotlinx.serialization.c.j
import kotlinx.serialization.c.k
import kotlinx.serialization.c.q
import kotlinx.serialization.c.x

object ModJarReader {

    private val json = q.a { configureJson(it) }

    private val reservedIds = setOf(
        "minecraft", "java", "fabricloader", "fabric", "forge", "neoforge",
    )

    fun readMetadata(path: Path): FabricModMetadata? {
        if (!path.toFile().isFile) return null
        return try {
            ZipFile(path.toFile()).use { zip ->
                val entry = zip.getEntry("fabric.mod.json") ?: return null
                val root = k.b(
                    json.a(
                        zip.getInputStream(entry).reader().buffered().readText(),
                    ),
                )

                val nestedJarPaths = (root["jars"] as? d ?: emptyList())
                    .mapNotNull { jar ->
                        (jar as? x)?.get("file")?.let { k.a(it).c() }
                    }

                val nestedIds = nestedJarPaths
                    .mapNotNull { entryName ->
                        readNestedId(zip, entryName)
                    }
                    .toSet()

                FabricModMetadata(
                    id = root["id"]?.let { k.a(it).c() } ?: return null,
                    name = root["name"]?.let { k.a(it).c() }?.trim()?.takeUnless(String::isEmpty),
                    depends = root["depends"].toStringMap(),
                    suggests = root["suggests"].toStringMap(),
                    providedIds = root["provides"]
                        .let { it as? d ?: emptyList() }
                        .mapNotNull { runCatching { k.a(it).c() }.getOrNull() }
                        .toSet() + nestedIds,
                    description = root["description"]?.let {
                        runCatching { k.a(it).c().trim().takeUnless(String::isEmpty) }.getOrNull()
                    },
                    // Unexpanded build template placeholders are not real versions
                    version = root["version"]?.let {
                        runCatching {
                            k.a(it).c().trim().takeUnless { v -> v.isEmpty() || "\${" in v }
                        }.getOrNull()
                    },
                )
            }
        } catch (_: Throwable) {
            null
        }
    }

    private fun readNestedId(zip: ZipFile, entryName: String): String? {
        val nestedEntry = zip.getEntry(entryName) ?: return null
        return zip.getInputStream(nestedEntry).use { input ->
            ZipInputStream(input).use { nested ->
                var next = nested.nextEntry
                while (next != null) {
                    if (next.name == "fabric.mod.json") {
                        return runCatching {
                            k.b(json.a(nested.reader().buffered().readText()))["id"]
                                ?.let { k.a(it).c() }
                        }.getOrNull()
                    }
                    next = nested.nextEntry
                }
                null
            }
        }
    }

    private fun j?.toStringMap(): Map<String, String> {
        val obj = this as? x ?: return emptyMap()
        return obj
            .filterKeys { it !in reservedIds }
            .mapValues { (_, value) ->
                when (value) {
                    is d -> value.joinToString(" / ") {
                        runCatching { k.a(it).c() }.getOrDefault("*")
                    }
                    else -> runCatching { k.a(value).c() }.getOrDefault("*")
                }
            }
    }

    private fun configureJson(builder: f) {
        builder.b()
    }
}
