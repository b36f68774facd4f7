/*
 * Finds Java runtimes in fixed launcher install folders under the user's home and local
 * application data. javaInstallRoots gathers candidate root directories from three places:
 * hard-coded home paths, matching folders under LOCALAPPDATA/Programs, and install paths read from
 * JSON settings files. It keeps only the ones that exist. discoverInstallations probes each
 * subdirectory of those roots as a Java home, tags every hit with the CurseForge source id, and
 * drops repeats by normalized absolute path.
 */
package dev.dorravo.launcher.java

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object CurseForgeJavaPaths {
    private val json = Json { ignoreUnknownKeys = true }

    fun discoverInstallations(): List<JavaInstallation> {
        val roots = mutableListOf<JavaInstallation>()
        for (javaRoot in javaInstallRoots()) {
            collectFromJavaRoot(javaRoot, roots)
        }
        // De-duplicate by normalized absolute path.
        val seen = mutableSetOf<Path>()
        // seen.add returns false for a path already present, so only the first installation per
        // normalized path survives; "java/x/../jdk17" and "java/jdk17" count as one.
        return roots.filter { seen.add(it.path.toAbsolutePath().normalize()) }
    }

    internal fun javaInstallRoots(): List<Path> {
        val home = System.getProperty("user.home")
        val userPath = Path.of(home)
        // A linked set keeps insertion order and ignores repeats, so a root reached by two routes
        // is scanned once, at its first position.
        val candidates = linkedSetOf<Path>()

        // Direct install roots (…/curseforge/minecraft/Install/java)
        candidates.add(userPath.resolve("curseforge/minecraft/Install/java"))
        candidates.add(userPath.resolve("CurseForge/minecraft/Install/java"))

        // CurseForge folders under LocalAppData/Programs.
        System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }?.let { local ->
            val programsDir = Path.of(local, "Programs")
            if (Files.isDirectory(programsDir)) {
                // Files.list is lazy and holds an open directory handle, hence the use block.
                Files.list(programsDir).use { stream ->
                    stream.filter { Files.isDirectory(it) }
                        .filter { dir ->
                            val name = dir.fileName.toString().lowercase()
                            // Lowercasing makes the match case-insensitive, so a folder named
                            // "CurseForge Beta" qualifies.
                            name.contains("curseforge")
                        }
                        .forEach { installRoot ->
                            candidates.add(installRoot.resolve("minecraft/Install/java"))
                            // Both layouts are added per folder, with and without the minecraft
                            // segment.
                            candidates.add(installRoot.resolve("Install/java"))
                        }
                }
            }
        }

        // CurseForge client settings (install path overrides).
        val localAppData = System.getenv("LOCALAPPDATA").orEmpty()
        listOf(
            Path.of(localAppData, "Overwolf/CurseForge"),
            userPath.resolve("AppData/Local/Overwolf/CurseForge"),
            userPath.resolve("AppData/Roaming/CurseForge"),
        ).forEach { configDir ->
            readInstallRootFromConfig(configDir)?.let { installRoot ->
                candidates.add(installRoot.resolve("minecraft/Install/java"))
            }
        }

        // Candidates are guesses; only existing directories are returned.
        return candidates.filter { Files.isDirectory(it) }
    }

    private fun readInstallRootFromConfig(configDir: Path): Path? {
        if (!Files.isDirectory(configDir)) return null
        val settingFiles = listOf(
            configDir.resolve("settings.json"),
            configDir.resolve("preferences.json"),
            configDir.resolve("config.json"),
        )
        // Files are tried in listed order, and the first one yielding an existing directory wins.
        for (file in settingFiles) {
            if (!Files.isRegularFile(file)) continue
            // runCatching turns read failures, non-primitive values and invalid path strings into
            // a skip of that file.
            val root = runCatching { parseInstallRoot(file) }.getOrNull() ?: continue
            if (Files.isDirectory(root)) return root
        }
        return null
    }

    internal fun parseInstallRoot(configFile: Path): Path? {
        val text = configFile.readText()
        // Text that is not a JSON object yields null instead of an exception.
        val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return null
        val keys = listOf(
            "installPath",
            "install_path",
            "installLocation",
            "install_location",
            "gameInstallPath",
            "rootPath",
            "root_path",
            "path",
        )
        // Keys are tried in order, so if installPath names a missing folder but path exists, path
        // is returned.
        for (key in keys) {
            val value = obj.stringField(key) ?: continue
            val candidate = Path.of(value)
            if (Files.isDirectory(candidate)) return candidate
        }
        return null
    }

    /**
     * Returns null for an absent key, a JSON null or a blank string. jsonPrimitive throws when the
     * value is an object or array.
     */
    private fun JsonObject.stringField(name: String): String? {
        val element = get(name) ?: return null
        val primitive = element.jsonPrimitive
        val content = primitive.contentOrNull ?: return null
        return content.trim().takeIf { it.isNotEmpty() }
    }

    private fun collectFromJavaRoot(javaRoot: Path, out: MutableList<JavaInstallation>) {
        if (!Files.isDirectory(javaRoot)) return
        Files.list(javaRoot).use { stream ->
            stream.filter { Files.isDirectory(it) }
                .forEach { versionDir ->
                    val installation = JavaDiscovery.probeJavaHome(versionDir) ?: return@forEach
                    // copy replaces only the source, keeping the probed path and version.
                    out += installation.copy(source = JavaDiscoverySource.CurseForge.id)
                }
        }
    }
}
