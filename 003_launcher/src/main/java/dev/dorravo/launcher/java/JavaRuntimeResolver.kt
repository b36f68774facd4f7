/*
 * Picks a Java installation for an instance or for tooling. The required major comes from the
 * instance's MC version, plus the version.json major when one is given. A configured path override
 * for that major is tried first, then the best discovered installation of that major as ranked by
 * JavaDiscoverySource.compareInstallations(). With the default empty discovered list, only the
 * override can produce a result.
 */
package dev.dorravo.launcher.java

import dev.dorravo.launcher.config.JavaConfig
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.minecraft.VersionJson
import java.nio.file.Path

/**
 * Resolves which Java install to use for a given Minecraft version.
 */
object JavaRuntimeResolver {
    fun requiredMajorForInstance(
        instance: LauncherInstance,
        versionJson: VersionJson? = null,
    ): Int {
        return MinecraftJavaRequirements.requiredMajor(
            mcVersion = instance.mcVersion,
            versionJsonMajor = versionJson?.javaVersion?.majorVersion,
        )
    }

    fun resolveForMajor(
        major: Int,
        config: JavaConfig,
        discovered: List<JavaInstallation> = emptyList(),
    ): JavaInstallation? {
        // The override is used only if the probed home reports exactly the requested major; a
        // failed probe or another major falls through to the discovered list instead of returning
        // null.
        config.pathOverride(major)?.let { raw ->
            val installation = JavaDiscovery.probeJavaHome(Path.of(raw))
            if (installation != null && installation.majorVersion == major) {
                return installation.copy(source = JavaDiscoverySource.Configured.id)
            }
        }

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
        return resolveForMajor(
            major = requiredMajorForInstance(instance, versionJson),
            config = config,
            discovered = discovered,
        )
    }

    fun resolveForTooling(
        config: JavaConfig,
        discovered: List<JavaInstallation> = emptyList(),
    ): JavaInstallation? {
        // Tries 21, then 25, then 17, each with its override first. If none matches, any
        // discovered major of 17 or above is accepted, such as an 18 install.
        for (major in listOf(21, 25, 17)) {
            resolveForMajor(major, config, discovered)?.let { return it }
        }
        return discovered
            .filter { it.majorVersion >= 17 }
            .minWithOrNull(JavaDiscoverySource.compareInstallations())
    }

    /**
     * No versionJson is passed here, so each major comes from the MC id alone.
     */
    fun requiredMajorsForInstances(instances: Collection<LauncherInstance>): Set<Int> =
        instances.map { requiredMajorForInstance(it) }.toSet()
}
