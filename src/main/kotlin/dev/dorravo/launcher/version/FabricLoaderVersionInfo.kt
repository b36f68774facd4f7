package dev.dorravo.launcher.version

import kotlinx.serialization.Serializable

/** A loader version in the catalogue (Fabric, Forge, NeoForge): the same shape as [FabricLoaderVersion]. */
typealias FabricLoaderVersionInfo = FabricLoaderVersion

/** One element of Fabric meta's `/v2/versions/loader/{mc}` answer. */
@Serializable
data class FabricLoaderEntry(val loader: FabricLoaderVersion)
