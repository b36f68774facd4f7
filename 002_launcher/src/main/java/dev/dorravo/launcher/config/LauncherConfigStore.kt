/*
 * Loads and saves the launcher's global config and each profile's launch settings as JSON files in
 * the locations LauncherDirs provides. Every load and save passes the config's storage value to
 * LauncherDirs, so later directory lookups follow it. A missing global config gets defaults chosen
 * from the machine's RAM. A missing or unreadable file never raises an error: the global config
 * falls back to defaults, and a profile's settings fall back to the global config's launch
 * section.
 */
package dev.dorravo.launcher.config

import dev.dorravo.launcher.LauncherDirs
import dev.dorravo.launcher.launch.LaunchSettings
import dev.dorravo.launcher.system.SystemProbe
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText

object LauncherConfigStore {
    private val json = Json(from = Json.Default) {
        configureJson(this)
    }

    fun loadConfig(): LauncherConfig {
        LauncherDirs.ensureDirectories()
        val configFile = LauncherDirs.configFile()

        val config = if (!Files.exists(configFile)) {
            // No saved config yet: machines with 8 GB RAM or less get lighter UI defaults
            val ramGb = SystemProbe.systemInfo().totalRamGb
            val lowRam = ramGb <= 8
            LauncherConfig(
                ui = UiConfig(
                    showProfileStats = !lowRam,
                    hideGameProtocol = lowRam,
                )
            )
        } else {
            // Malformed JSON quietly yields a default LauncherConfig and leaves the broken file on
            // disk until the next save overwrites it.
            json.runCatching { decodeFromString<LauncherConfig>(configFile.readText()) }.getOrDefault(LauncherConfig())
        }
        LauncherDirs.setStorage(config.storage)
        return config
    }

    fun saveConfig(config: LauncherConfig) {
        // Storage is applied before ensureDirectories and configFile, so both use the location
        // named by the config being saved.
        LauncherDirs.setStorage(config.storage)
        LauncherDirs.ensureDirectories()
        val configFile = LauncherDirs.configFile()
        configFile.writeText(json.encodeToString(config))
    }

    /**
     * Creates the profile folder as a side effect, so even a read for an unknown profile id leaves
     * an empty directory behind.
     */
    fun launchJsonPath(profileId: String): Path = LauncherDirs
        .profilesDir()
        .resolve(profileId)
        .also { Files.createDirectories(it) }
        .resolve("launch.json")

    fun loadLaunchSettings(profileId: String, fallback: LauncherConfig): LaunchSettings {
        val file = launchJsonPath(profileId)
        if (!Files.exists(file)) return fallback.launch
        // A decode failure returns the same fallback as a missing file.
        return json.runCatching { decodeFromString<LaunchSettings>(file.readText()) }.getOrDefault(fallback.launch)
    }

    fun saveLaunchSettings(profileId: String, launchSettings: LaunchSettings) {
        val file = launchJsonPath(profileId)
        file.writeText(json.encodeToString(launchSettings))
    }

    private fun configureJson(builder: JsonBuilder) {
        builder.b()
        builder.a(true)
        builder.a()
    }
}
