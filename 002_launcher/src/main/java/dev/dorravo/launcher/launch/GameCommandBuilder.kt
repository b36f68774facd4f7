/*
 * Builds the argument list for starting the game JVM from the launch parameters and an optional
 * server config. The JVM executable, options, native path, classpath and main class come first,
 * then program arguments, then game arguments unless skipGameArgs is set.
 */
package dev.dorravo.launcher.launch

import dev.dorravo.launcher.config.GameServerConfig
import java.io.File

object GameCommandBuilder {

    fun buildCommandLine(params: GameLaunchParams, config: GameServerConfig?): List<String> {
        // Order matters: the JVM treats anything after the main class as program arguments, so
        // every JVM option must come before -cp and mainClass.
        val cmd = mutableListOf(params.javaExecutable)
        cmd.addAll(params.preJvmArgs)
        cmd.addAll(params.profile.resolvedJvmArgs(params.placeholders))
        cmd.add("-Djava.library.path=${params.nativesDir.toAbsolutePath()}")
        cmd.add("-cp")
        cmd.add(params.classpath.joinToString(File.pathSeparator))
        cmd.add(params.mainClass)
        cmd.addAll(params.programArgs)

        // With skipGameArgs set, the login flags, fullscreen, quick play and profile game args are
        // all left out.
        if (!params.skipGameArgs) {
            // A null or blank access token becomes "0", so --accessToken always has a value.
            cmd.addAll(
                listOf(
                    "--username", params.username,
                    "--version", params.versionName,
                    "--gameDir", params.gameDir.toAbsolutePath().toString(),
                    "--assetsDir", params.assetsDir.toAbsolutePath().toString(),
                    "--assetIndex", params.assetIndex,
                    "--uuid", params.uuid,
                    "--accessToken", params.accessToken?.takeIf { it.isNotBlank() } ?: "0"
                )
            )
            if (params.profile.fullscreen) {
                cmd.add("--fullscreen")
            }
            // A null config or autoConnect false adds nothing, and the null check lets
            // config.address() be called without another check.
            if (config?.autoConnect == true) {
                cmd.addAll(listOf("--quickPlayMultiplayer", config.address()))
            }
            cmd.addAll(params.profile.gameArgs)
        }
        return cmd
    }
}
