package dev.dorravo.launcher.config

import kotlinx.serialization.Serializable

/** Где лаунчер держит данные; null — место по умолчанию из [dev.dorravo.launcher.LauncherPaths]. */
@Serializable
data class StorageConfig(
    val launcherDataDir: String? = null,
    val gameInstallDir: String? = null,
    val minecraftMetaDir: String? = null,
    val javaInstallDir: String? = null,
)
