package dev.dorravo.launcher.instance

import dev.dorravo.launcher.loader.LoaderType
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from stored JSON and decode as null or FABRIC; id, name,
 * mcVersion and gameDir are required, so decoding fails without them.
 */
@Serializable
data class LauncherInstance(
    val id: String,
    val name: String,
    val mcVersion: String,
    val loaderVersion: String? = null,
    val loaderType: LoaderType = LoaderType.FABRIC,
    /** Path to the game directory. */
    val gameDir: String,
    /** SHA-256 of the `.mrpack` this instance was installed from, if any. */
    val mrpackSha256: String? = null,
    /** Server pack id enrolled at install time, if any. */
    val sourcePackId: String? = null,
    /** Last applied server pack version. */
    val installedPackVersion: String? = null,
) {
    /**
     * Resolved loader. Stored entries without a loaderType field
     * deserialize with the FABRIC default.
     */
    fun resolvedLoaderType(): LoaderType = loaderType
}
