/*
 * Builds a launch-readiness snapshot from marker-file presence, the instance list and whether a
 * Java installation was supplied, combining the four independent checks into a ReadinessState.
 */
package dev.dorravo.launcher.preflight

import dev.dorravo.launcher.fabric.FabricInstaller
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.java.JavaInstallation
import dev.dorravo.launcher.minecraft.MinecraftInstaller
import java.nio.file.Files

object Preflight {

    fun evaluate(
        mcVersion: String,
        loaderVersion: String,
        instances: List<LauncherInstance>,
        installation: JavaInstallation?,
    ): ReadinessState {
        val mcReady = Files.exists(MinecraftInstaller.readyMarkerPath(mcVersion))
        // The marker is looked up per version pair, so a new loaderVersion reports false until
        // that pair has its own marker.
        val fabricReady = Files.exists(FabricInstaller.ReadyMarkers.getReadyMarker(mcVersion, loaderVersion))
        // An empty list, or ids differing only in case, yield false.
        val hasDefault = instances.any { it.id == "default" }
        return ReadinessState(
            javaReady = installation != null,
            mcReady = mcReady,
            fabricReady = fabricReady,
            launcherReady = hasDefault,
        )
    }
}
