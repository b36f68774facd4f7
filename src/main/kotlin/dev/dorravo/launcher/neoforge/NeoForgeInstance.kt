package dev.dorravo.launcher.neoforge

import dev.dorravo.launcher.minecraft.GameVersion
import java.nio.file.Path

/** An installed NeoForge or Forge profile on top of its vanilla [base]. */
data class NeoForgeInstance(
    val versionId: String,
    val versionDir: Path,
    val mainClass: String,
    val profileFile: Path,
    val base: GameVersion,
    val launchArguments: NeoForgeLaunchArguments? = null,
    val legacyMinecraftArguments: String? = null,
    val legacyAssets: String? = null,
)
