/*
 * Builds an InstallationStatus from four checks: whether a Java installation was supplied, whether
 * the Minecraft and Fabric ready-marker files exist for the given versions, and whether a
 * "default" instance exists.
 */
package dev.dorravo.launcher.installation

import dev.dorravo.launcher.fabric.FabricLoaderInstaller
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.java.JavaInstallation
import dev.dorravo.launcher.minecraft.MinecraftInstaller
import java.nio.file.Files

object InstallationChecker {
    fun inspect(
        versionId: String,
        loaderVersion: String,
        instances: List<LauncherInstance>,
        installation: JavaInstallation?,
    ): InstallationStatus {
        val mc = Files.exists(MinecraftInstaller.getReadyMarkerPath(versionId))
        val fabric = Files.exists(FabricLoaderInstaller.resolveReadyFile(versionId, loaderVersion))
        // Only the id is compared; the instance's files on disk are not checked.
        val defaultReady = instances.any { it.id == "default" }
        return InstallationStatus(installation != null, mc, fabric, defaultReady)
    }
}
