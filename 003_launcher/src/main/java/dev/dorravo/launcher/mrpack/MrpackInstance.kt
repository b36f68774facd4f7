/*
 * Derives the Minecraft version and a single mod loader from a modpack manifest's dependency map,
 * then applies both to a launcher instance. applyToInstance resolves the loader first, so an
 * invalid loader set throws before the instance is copied.
 */
package dev.dorravo.launcher.mrpack

import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.loader.LoaderType

fun MrpackManifest.getMinecraftVersion(): String {
    // A missing or blank minecraft entry falls back to versionId.
    return dependencies["minecraft"]?.takeIf { it.isNotBlank() } ?: versionId
}

fun MrpackManifest.resolveLoader(): Pair<LoaderType, String?> {
    val supported = setOf("minecraft", "neoforge", "forge", "fabric-loader")
    // Any key outside these four names makes check throw IllegalStateException.
    val hasUnsupportedLoader = dependencies.keys.any { it !in supported }
    check(!hasUnsupportedLoader) { "Unsupported modpack loader" }
    // The minecraft key is not counted here, so a manifest declaring minecraft and forge counts 1
    // and passes.
    val selectedLoaders = listOf("neoforge", "forge", "fabric-loader").count { it in dependencies }
    check(selectedLoaders <= 1) { "Modpack declares multiple loaders" }

    return when {
        dependencies.containsKey("neoforge") -> LoaderType.NEOFORGE to dependencies["neoforge"]
        dependencies.containsKey("forge") -> LoaderType.FORGE to dependencies["forge"]
        dependencies.containsKey("fabric-loader") -> LoaderType.FABRIC to dependencies["fabric-loader"]
        else -> LoaderType.VANILLA to null
    }
}

fun applyToInstance(instance: LauncherInstance, manifest: MrpackManifest): LauncherInstance {
    val (loader, loaderVersion) = manifest.resolveLoader()
    return instance.copy(
        mcVersion = manifest.getMinecraftVersion(),
        loaderVersion = loaderVersion,
        loaderType = loader,
    )
}
