package dev.dorravo.launcher.forge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** install_profile.json of a legacy (before 1.13) Forge installer. */
@Serializable
data class ForgeInstallProfileRoot(
    val install: ForgeInstallInfo,
    val versionInfo: ForgeLegacyVersionInfo,
)

@Serializable
data class ForgeInstallInfo(
    /** Maven name of the universal jar. */
    val path: String,
    /** Name of the universal jar inside the installer. */
    val filePath: String,
)

@Serializable
data class ForgeLegacyLibrary(
    val name: String,
    val url: String? = null,
    @SerialName("serverreq") val serverReq: Boolean? = null,
    @SerialName("clientreq") val clientReq: Boolean? = null,
    val checksums: List<String>? = null,
)
