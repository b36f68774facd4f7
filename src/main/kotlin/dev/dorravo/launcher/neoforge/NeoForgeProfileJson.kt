/*
 * Serializable form of the version json that a NeoForge or modern Forge installer writes. It holds
 * an id, a main class, an optional parent version, game and JVM argument lists of plain strings
 * that default to empty, and libraries with an optional artifact download.
 */
package dev.dorravo.launcher.neoforge

import kotlinx.serialization.Serializable

/** The version json a NeoForge (or modern Forge) installer writes: main class, arguments, libraries. */
@Serializable
data class NeoForgeProfileJson(
    val id: String,
    val mainClass: String,
    val inheritsFrom: String? = null,
    val arguments: NeoForgeLaunchArguments? = null,
    val libraries: List<NeoForgeProfileLibrary> = emptyList(),
)

@Serializable
data class NeoForgeLaunchArguments(
    val game: List<String> = emptyList(),
    val jvm: List<String> = emptyList(),
)

@Serializable
data class NeoForgeProfileLibrary(
    val name: String,
    val url: String? = null,
    val downloads: NeoForgeLibraryDownloads? = null,
)

@Serializable
data class NeoForgeLibraryDownloads(val artifact: NeoForgeArtifact? = null)
