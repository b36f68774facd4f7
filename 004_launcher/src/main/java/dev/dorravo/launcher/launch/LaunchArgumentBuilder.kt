/*
 * Builds the full command line that starts the game JVM: the Java executable first, then JVM
 * options, then classpath and main class, then game arguments. The order matters because the JVM
 * only reads options placed before the main class, and it passes everything after it to the game.
 */
package dev.dorravo.launcher.launch

import dev.dorravo.launcher.config.GameServerConfig
import dev.dorravo.launcher.device.DeviceIdentity
import java.io.File

object LaunchArgumentBuilder {
    fun buildArguments(profile: LaunchProfile, config: GameServerConfig?): List<String> {
        val arguments = mutableListOf(profile.javaPath)
        arguments += profile.jvmArgs
        val resolvedJvmArgs = profile.launchSettings.resolvedJvmArgs(profile.platformFeatures)
        arguments += resolvedJvmArgs
        // Use the system's IPv4/IPv6 preference unless the profile or launch settings already set one.
        val combinedJvmArgs = profile.jvmArgs + resolvedJvmArgs
        // Both the profile options and the resolved launch-setting options are checked, so a
        // setting such as -Djava.net.preferIPv6Addresses=true stops the system default from being
        // added.
        val preferIPv6Configured = combinedJvmArgs.any { it.startsWith("-Djava.net.preferIPv6Addresses=") }
        if (!preferIPv6Configured) {
            arguments += "-Djava.net.preferIPv6Addresses=system"
        }
        arguments += "-Djava.library.path=${profile.nativesDir.toAbsolutePath()}"
        arguments += DeviceIdentity.jvmArgs()
        // Classpath entries are joined with the platform separator: ':' on Unix and ';' on
        // Windows.
        arguments += listOf("-cp", profile.classpath.joinToString(File.pathSeparator), profile.mainClass)
        arguments += profile.extraArgs
        // Demo profiles get only extraArgs after the main class. They get no identity,
        // directories, fullscreen, quick-play connect or user game arguments.
        if (!profile.demo) {
            // A null or blank token is passed as "0" so that the --accessToken flag always has a
            // value.
            val accessToken = profile.accessToken?.takeIf(String::isNotBlank) ?: "0"
            arguments += listOf(
                "--username", profile.username,
                "--version", profile.versionId,
                "--gameDir", profile.gameDir.toAbsolutePath().toString(),
                "--assetsDir", profile.assetsDir.toAbsolutePath().toString(),
                "--assetIndex", profile.assetIndexId,
                "--uuid", profile.uuid,
                "--accessToken", accessToken
            )
            if (profile.launchSettings.fullscreen) {
                arguments += "--fullscreen"
            }
            // The game connects straight to the server only when a config is present and
            // autoConnect is true. A null config adds nothing.
            if (config?.autoConnect == true) {
                arguments += listOf("--quickPlayMultiplayer", config.address())
            }
            // User-supplied game arguments come last, after all generated flags.
            arguments += profile.launchSettings.gameArgs
        }
        return arguments
    }
}
