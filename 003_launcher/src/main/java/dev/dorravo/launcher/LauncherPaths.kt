/*
 * Works out every launcher storage location from a replaceable StorageConfig, falling back to a
 * default data directory chosen per operating system. Each path is recomputed on every read, so
 * after setStorageConfig the new paths apply to all later reads. Some getters create their
 * directory as a side effect and others only resolve the path. Game content hangs under gameDir,
 * while config, cache and UI assets stay under the launcher data directory.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.config.StorageConfig
import java.nio.file.Files
import java.nio.file.Path

object LauncherPaths {
    /**
     * The whole config object is swapped rather than changed in place, so a volatile write is
     * enough for getters on other threads to see the new value.
     */
    @Volatile
    private var storageConfig: StorageConfig = StorageConfig()

    @JvmStatic
    fun setStorageConfig(value: StorageConfig) {
        storageConfig = value
    }

    val dataDir: Path
        get() {
            val dir = launcherDataDir
            Files.createDirectories(dir)
            return dir
        }

    /**
     * Unlike dataDir, reading this does not create the parent directory.
     */
    val configFile: Path
        get() = launcherDataDir.resolve("config.json")

    // Falls back to the launcher data directory when no game install directory is configured
    val gameDir: Path
        get() = storageConfig.gameInstallDir?.let(Path::of) ?: launcherDataDir

    /**
     * An explicit meta directory wins over gameDir; with both unset this resolves to
     * launcherDataDir/meta.
     */
    val minecraftMetaDir: Path
        get() = (storageConfig.minecraftMetaDir?.let(Path::of) ?: gameDir.resolve("meta")).also {
            Files.createDirectories(it)
        }

    val javaDir: Path
        get() = (storageConfig.javaInstallDir?.let(Path::of) ?: gameDir.resolve("java")).also {
            Files.createDirectories(it)
        }

    /**
     * Not created on read; ensureDirectories creates it.
     */
    val instancesDir: Path
        get() = gameDir.resolve("instances")

    val cacheDir: Path
        get() = launcherDataDir.resolve("cache")

    val downloadsDir: Path
        get() = gameDir.resolve("downloads")

    val backgroundsDir: Path
        get() = launcherDataDir.resolve("backgrounds").also { Files.createDirectories(it) }

    val skinsDir: Path
        get() = launcherDataDir.resolve("skins").also { Files.createDirectories(it) }

    val logsDir: Path
        get() = launcherDataDir.resolve("logs").also { Files.createDirectories(it) }

    /**
     * For example, jreDir(17) gives javaDir/jre-17; only javaDir is created, not the jre folder
     * itself.
     */
    fun jreDir(version: Int): Path = javaDir.resolve("jre-$version")

    fun ensureDirectories() {
        // Several of these getters already create their directory; calling createDirectories again
        // is harmless because it does nothing for an existing directory.
        listOf(dataDir, minecraftMetaDir, javaDir, instancesDir, cacheDir, downloadsDir, logsDir).forEach {
            Files.createDirectories(it)
        }
    }

    private val launcherDataDir: Path
        get() = storageConfig.launcherDataDir?.let(Path::of) ?: defaultDataDir()

    // Platform-specific default location for launcher data
    private fun defaultDataDir(): Path {
        val os = System.getProperty("os.name").lowercase()
        val userHome = Path.of(System.getProperty("user.home"))
        return when {
            os.contains("win") -> {
                // A blank variable counts as unset, so the lookup falls through to LOCALAPPDATA
                // and then to the user home.
                val base = System.getenv("APPDATA")?.takeIf { it.isNotBlank() }
                    ?: System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
                    ?: userHome.toString()
                Path.of(base, "DorraVoLauncher").toAbsolutePath()
            }

            os.contains("mac") -> userHome.resolve("Library")
                .resolve("Application Support")
                .resolve("DorraVoLauncher")
                .toAbsolutePath()

            else -> userHome.resolve(".dorravo-launcher").toAbsolutePath()
        }
    }
}
