/*
 * Holds every per-launch input the argument builder reads, as one immutable value.
 */
package dev.dorravo.launcher.launch

import dev.dorravo.launcher.system.SystemProfile
import java.nio.file.Path

/**
 * accessToken may be null or blank, and javaMajor may be null; both are passed on as they are.
 */
data class LaunchRequest(
    val javaBin: String,
    val gameDir: Path,
    val assetsDir: Path,
    val nativesDir: Path,
    val classpath: List<String>,
    val mainClass: String,
    val username: String,
    val uuid: String,
    val accessToken: String?,
    val versionName: String,
    val assetIndexId: String,
    val settings: LaunchSettings,
    val systemProfile: SystemProfile,
    val profileJvmArgs: List<String>,
    val profileGameArgs: List<String>,
    val suppressDefaultGameArgs: Boolean,
    val javaMajor: Int?
)
