/*
 * Chooses an installed Java runtime for a needed major version. A configured path override wins if
 * probing it shows that same major; otherwise the best matching entry from the discovered list is
 * used, ranked by the source comparator. The instance variants first work out the needed major
 * from the Minecraft version and the optional version JSON.
 */
package dev.dorravo.launcher.java

import dev.dorravo.launcher.config.JavaConfig
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.minecraft.VersionJson
import java.nio.file.Path

object JavaRuntimeResolver {
    fun requiredMajorForInstance(instance: LauncherInstance, versionJson: VersionJson? = null): Int =
        MinecraftJavaRequirements.requiredMajor(
            instance.mcVersion,
            versionJson?.javaVersion?.majorVersion,
        )

    fun resolveForMajor(
        major: Int,
        config: JavaConfig,
        discovered: List<JavaInstallation> = emptyList(),
    ): JavaInstallation? {
        // An override that is missing, can't be probed, or reports another major is skipped, and
        // the search falls back to the discovered list.
        val override = config.pathOverride(major)?.let { Path.of(it) }
        if (override != null) {
            val probed = JavaDiscovery.probeJavaHome(override)
            if (probed != null && probed.majorVersion == major) {
                return probed.copy(source = JavaDiscoverySource.Configured.id)
            }
        }

        // Returns null when no discovered runtime has this major.
        return discovered
            .filter { it.majorVersion == major }
            .minWithOrNull(JavaDiscoverySource.compareInstallations())
    }

    fun resolveForInstance(
        instance: LauncherInstance,
        config: JavaConfig,
        versionJson: VersionJson? = null,
        discovered: List<JavaInstallation> = emptyList(),
    ): JavaInstallation? {
        val major = requiredMajorForInstance(instance, versionJson)
        return resolveForMajor(major, config, discovered)
    }

    /**
     * Tries 21, then 25, then 17; if none resolves, any discovered runtime of 17 or newer is
     * picked, so a runtime of major 22 alone would be used.
     */
    fun resolveForTooling(
        config: JavaConfig,
        discovered: List<JavaInstallation> = emptyList(),
    ): JavaInstallation? =
        listOf(21, 25, 17).firstNotNullOfOrNull { resolveForMajor(it, config, discovered) }
            ?: discovered
                .filter { it.majorVersion >= 17 }
                .minWithOrNull(JavaDiscoverySource.compareInstallations())

    /**
     * No version JSON is passed here, so each major comes only from mcVersion, and instances that
     * share a major count once.
     */
    fun requiredMajorsForInstances(instances: Collection<LauncherInstance>): Set<Int> =
        instances.map { requiredMajorForInstance(it) }.toSet()
}
