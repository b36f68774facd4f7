package dev.dorravo.launcher.instance

import dev.dorravo.launcher.loader.LoaderType
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from serialized data, so an instance stored without
 * loaderType decodes as FABRIC.
 */
@Serializable
data class LauncherInstance(
    val id: String,
    val name: String,
    /** Target Minecraft version. */
    val mcVersion: String,
    /** Fabric Loader version to use. */
    val loaderVersion: String? = null,
    val loaderType: LoaderType = LoaderType.FABRIC,
    /** Path string for the game directory. */
    val gameDir: String,
    /** SHA-256 of the mrpack this instance is based on. */
    val mrpackSha256: String? = null,
    /** Source pack ID. */
    val sourcePackId: String? = null,
    /** Version string of the installed mrpack. */
    val installedPackVersion: String? = null,
    /** Modrinth project ID. */
    val modrinthProjectId: String? = null,
    /** Modrinth version ID. */
    val modrinthVersionId: String? = null,
) {
    /**
     * Returns the stored loaderType unchanged.
     */
    fun resolvedLoaderType(): LoaderType = loaderType
}
