/*
 * Lists the supported mod loaders and maps each one to an id, a display name and an icon path.
 * Each mapping is an exhaustive when, so a new constant must be handled in all of them.
 */
package dev.dorravo.launcher.loader

import kotlinx.serialization.Serializable

@Serializable
enum class LoaderType {
    VANILLA,
    FABRIC,
    FORGE,
    NEOFORGE;

    /**
     * VANILLA has no loader id and returns null.
     */
    fun modrinthLoaderId(): String? = when (this) {
        VANILLA -> null
        FABRIC -> "fabric"
        FORGE -> "forge"
        NEOFORGE -> "neoforge"
    }

    fun displayName(): String = when (this) {
        VANILLA -> "Vanilla"
        FABRIC -> "Fabric"
        FORGE -> "Forge"
        NEOFORGE -> "NeoForge"
    }

    /**
     * Trailing slashes are stripped first, so a base ending in one or more slashes gives the same
     * URL as one without.
     */
    fun iconUrl(websiteUrl: String): String {
        val baseUrl = websiteUrl.trimEnd('/')
        val iconName = when (this) {
            VANILLA -> "vanilla.png"
            FABRIC -> "fabric.png"
            FORGE -> "forge.png"
            NEOFORGE -> "neoforged.png"
        }
        return "$baseUrl/loaders/$iconName"
    }
}
