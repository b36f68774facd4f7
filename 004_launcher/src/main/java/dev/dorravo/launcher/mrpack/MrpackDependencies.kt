package dev.dorravo.launcher.mrpack

import dev.dorravo.launcher.loader.LoaderType

// Falls back to the pack's own version id when no Minecraft dependency is given
fun getMinecraftVersion(manifest: MrpackManifest): String = manifest.dependencies["minecraft"]?.takeIf { it.isNotBlank() } ?: manifest.versionId

/**
 * NeoForge is checked before Forge, and Fabric is the default when neither key exists, in which
 * case its version may be null.
 */
fun getLoader(manifest: MrpackManifest): Pair<LoaderType, String?> =
  when {
    manifest.dependencies.containsKey("neoforge") -> LoaderType.NEOFORGE to manifest.dependencies["neoforge"]
    manifest.dependencies.containsKey("forge") -> LoaderType.FORGE to manifest.dependencies["forge"]
    else -> LoaderType.FABRIC to manifest.dependencies["fabric-loader"]
  }
