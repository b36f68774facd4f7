/*
 * Flattens a LaunchRequest and an optional server config into one ordered argument list: JVM
 * options, natives path and device properties, then classpath and main class, then game arguments.
 * Anything placed before the main class goes to the JVM, and anything after it goes to the game.
 */
package dev.dorravo.launcher.launch

import dev.dorravo.launcher.config.GameServerConfig
import dev.dorravo.launcher.device.DeviceIdentity
import java.io.File

/**
 * Builds the command line that starts the game JVM: the Java binary, JVM
 * arguments, classpath, main class and, unless suppressed, the default game
 * arguments.
 */
object LaunchArgumentBuilder {
    fun buildArguments(
        request: LaunchRequest,
        config: GameServerConfig?
    ): List<String> {
        val command = mutableListOf<String>()
        command += request.javaBin

        command += request.profileJvmArgs

        val tunableJvmArgs = request.settings.resolvedJvmArgs(
            request.systemProfile,
            request.javaMajor
        )
        command += tunableJvmArgs

        val jvmArgs = request.profileJvmArgs + tunableJvmArgs
        // The IPv6 default is added only when neither argument list already sets it, so a value
        // the user supplies is kept.
        if (jvmArgs.none { it.startsWith("-Djava.net.preferIPv6Addresses=") }) {
            command += "-Djava.net.preferIPv6Addresses=system"
        }

        command += "-Djava.library.path=${request.nativesDir.toAbsolutePath()}"
        command += DeviceIdentity.toJvmArgs()
        command += "-cp"
        command += request.classpath.joinToString(File.pathSeparator)
        command += request.mainClass
        // Profile game arguments are added even when the default game arguments are suppressed.
        command += request.profileGameArgs

        if (!request.suppressDefaultGameArgs) {
            command += listOf(
                "--username",
                request.username,
                "--version",
                request.versionName,
                "--gameDir",
                request.gameDir.toAbsolutePath().toString(),
                "--assetsDir",
                request.assetsDir.toAbsolutePath().toString(),
                "--assetIndex",
                request.assetIndexId,
                "--uuid",
                request.uuid,
                "--accessToken",
                request.accessToken?.takeIf { it.isNotBlank() } ?: "0"
            )
            if (request.settings.fullscreen) command += "--fullscreen"

            // Quick play is added only when the config is non-null and autoConnect is true.
            if (config?.autoConnect == true) {
                command += listOf("--quickPlayMultiplayer", config.address())
            }

            // User game arguments come last, after all the defaults.
            command += request.settings.gameArgs
        }

        return command
    }
}
