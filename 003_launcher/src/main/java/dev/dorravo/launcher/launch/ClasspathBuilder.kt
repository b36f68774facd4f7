package dev.dorravo.launcher.launch

import dev.dorravo.launcher.fabric.FabricInstance
import dev.dorravo.launcher.fabric.FabricProfileJson
import dev.dorravo.launcher.forge.ForgeProfileParser
import dev.dorravo.launcher.minecraft.GameVersion
import dev.dorravo.launcher.minecraft.Library
import dev.dorravo.launcher.minecraft.LibraryRules
import dev.dorravo.launcher.neoforge.NeoForgeInstance
import dev.dorravo.launcher.neoforge.NeoForgeProfileJson
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

object ClasspathBuilder {
    private val json = Json {
        configureJson(this)
    }

    /**
     * Builds the full classpath for a vanilla launch.
     */
    fun vanillaClasspath(gameVersion: GameVersion): List<String> {
        return collectClasspath(gameVersion, emptyList())
    }

    /**
     * Builds the full classpath for a Fabric launch.
     */
    fun fabricClasspath(instance: FabricInstance): List<String> {
        val fabricProfile = json.decodeFromString(
            FabricProfileJson.serializer(),
            instance.profileFile.readText()
        )
        val fabricLibNames = fabricProfile.libraries.map { it.name }
        return collectClasspath(instance.base, fabricLibNames)
    }

    fun neoforgeClasspath(instance: NeoForgeInstance): List<String> {
        val neoforgeProfile = json.decodeFromString(
            NeoForgeProfileJson.serializer(),
            instance.profileFile.readText()
        )
        val neoforgeLibNames = neoforgeProfile.libraries.map { it.name }
        return collectClasspath(instance.base, neoforgeLibNames)
    }

    /**
     * Builds the full classpath for a Forge launch.
     */
    fun forgeClasspath(instance: NeoForgeInstance): List<String> {
        val forgeProfile = ForgeProfileParser.parseForgeProfile(
            instance.profileFile.readText()
        )
        return collectClasspath(instance.base, forgeProfile.libraryNames)
    }

    /**
     * Collect all library JARs + the game JAR into a classpath list.
     * Filters vanilla libraries by their rules; only existing files are added.
     */
    private fun collectClasspath(
        gameVersion: GameVersion,
        extraLibraries: List<String>
    ): List<String> {
        // A LinkedHashSet keeps insertion order and drops duplicates, so a jar named by both the
        // vanilla list and the loader profile appears once, at its first position.
        val classpath = mutableSetOf<String>()
        val librariesDir = gameVersion.librariesDir

        // 1. Vanilla libraries (filtered by rules)
        for (lib in gameVersion.versionJson.libraries) {
            if (!LibraryRules.isAllowed(lib)) continue

            // Add the main artifact
            val artifact = lib.downloads?.artifact ?: continue
            // Only libraries with a downloads.artifact entry are used, but the path is built from
            // lib.name rather than from the artifact's own path.
            val jarPath = librariesDir.resolve(toMavenPath(lib.name))
            // Missing files are skipped without error, so the result can be shorter than the
            // library list.
            if (jarPath.exists()) {
                classpath.add(jarPath.toAbsolutePath().toString())
            }
        }

        // 2. Extra libraries (from the mod loader profile)
        for (name in extraLibraries) {
            val jarPath = librariesDir.resolve(toMavenPath(name))
            if (jarPath.exists()) {
                classpath.add(jarPath.toAbsolutePath().toString())
            }
        }

        // 3. The game JAR itself goes last
        val mainJar = gameVersion.jarFile
        // If this path was already added earlier, the set leaves it at that earlier position.
        if (mainJar.exists()) {
            classpath.add(gameVersion.jarFile.toAbsolutePath().toString())
        }

        return classpath.toList()
    }

    /**
     * Converts a Maven coordinate (group:artifact:version) to a relative
     * Maven repository path.
     *
     * Example: "net.minecraft:launcher:1.0.4"
     *       -> "net/minecraft/launcher/1.0.4/launcher-1.0.4.jar"
     *
     * Also handles:
     *   "org.lwjgl:lwjgl:3.3.1:natives-windows"
     *   "com.paulscode:codecjorbis:20101023:natives-osx"
     */
    private fun toMavenPath(name: String): String {
        val parts = name.split(":")
        // A name with fewer than three parts throws IllegalArgumentException and aborts the whole
        // classpath build.
        require(parts.size >= 3) { "Invalid library name: $name" }

        val group = parts[0]
        val artifact = parts[1]
        val version = parts[2]
        val classifier = parts.getOrNull(3)
        // An optional fifth part overrides the extension; parts after it are ignored.
        val ext = parts.getOrNull(4) ?: "jar"

        // Example: "org.lwjgl:lwjgl:3.3.1:natives-windows" ->
        // "org/lwjgl/lwjgl/3.3.1/lwjgl-3.3.1-natives-windows.jar".
        val fileName = if (classifier != null) {
            "$artifact-$version-$classifier.$ext"
        } else {
            "$artifact-$version.$ext"
        }

        return "${group.replace('.', '/')}/$artifact/$version/$fileName"
    }

    private fun configureJson(builder: JsonBuilder) {
        // Profile fields with no matching property are ignored instead of failing the decode.
        builder.ignoreUnknownKeys = true
    }
}
