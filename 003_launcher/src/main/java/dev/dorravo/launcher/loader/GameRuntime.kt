/*
 * Describes a resolved version to run, with its main class, classpath and profile arguments,
 * layered on a base GameVersion. The game directory and the default asset index both come from
 * that base.
 */
package dev.dorravo.launcher.loader

import dev.dorravo.launcher.minecraft.GameVersion
import java.nio.file.Path

data class GameRuntime(
    val versionId: String,
    val mainClass: String,
    val classpath: List<String>,
    val base: GameVersion,
    val nativesKey: String,
    val profileJvmArgs: List<String>,
    val profileGameArgs: List<String>,
    val suppressDefaultGameArgs: Boolean,
    val assetIndexOverride: String?,
    val legacyMinecraftArgumentsTemplate: String?
) {
    /**
     * This is the secondary constructor for runtimes with no legacy template and no asset
     * override. Default game arguments stay enabled.
     */
    constructor(
        versionId: String,
        mainClass: String,
        classpath: List<String>,
        base: GameVersion,
        nativesKey: String,
        profileJvmArgs: List<String> = emptyList(),
        profileGameArgs: List<String> = emptyList()
    ) : this(
        versionId = versionId,
        mainClass = mainClass,
        classpath = classpath,
        base = base,
        nativesKey = nativesKey,
        profileJvmArgs = profileJvmArgs,
        profileGameArgs = profileGameArgs,
        suppressDefaultGameArgs = false,
        assetIndexOverride = null,
        legacyMinecraftArgumentsTemplate = null
    )

    val gameDirectory: Path get() = base.gameDirectory

    /**
     * The override wins when it is non-null. Otherwise the base metadata's asset index id is used.
     */
    fun resolveAssetIndexId(): String = assetIndexOverride ?: base.metadata.assetIndex.id
}
