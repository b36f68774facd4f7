package dev.dorravo.launcher.minecraft

import java.nio.file.Path

/** An installed vanilla Minecraft version: its version json, client jar and shared directories. */
data class GameVersion(
    val id: String,
    val dir: Path,
    val jarFile: Path,
    val json: VersionJson,
    val librariesDir: Path,
    val assetsDir: Path,
) {
    val versionJson: VersionJson get() = json
    val metadata: VersionJson get() = json

    /** Root passed to the game as its assets directory. */
    val gameDirectory: Path get() = assetsDir
}
