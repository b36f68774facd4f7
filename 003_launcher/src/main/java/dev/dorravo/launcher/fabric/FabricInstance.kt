/*
 * Bundles a Fabric version's id, directory, main class and profile file with a base GameVersion.
 */
package dev.dorravo.launcher.fabric

import dev.dorravo.launcher.minecraft.GameVersion
import java.nio.file.Path

data class FabricInstance(
    val versionId: String,
    val versionDir: Path,
    val mainClass: String,
    val profileFile: Path,
    val base: GameVersion,
)
