/*
 * Serializable shapes for the parts of the Minecraft version json that the launcher reads. These
 * cover libraries with their downloads, OS rules, native classifiers and extraction excludes, plus
 * the Java version reference, the version manifest, argument lists and the marker written after an
 * install finishes.
 */
package dev.dorravo.launcher.minecraft

import kotlinx.serialization.Serializable

/** A library entry of the version json. */
@Serializable
data class Library(
    val name: String,
    val downloads: LibraryDownloads? = null,
    val rules: List<LibraryRule>? = null,
    val natives: Map<String, String>? = null,
    val extract: LibraryExtract? = null,
)

@Serializable
data class LibraryDownloads(
    val artifact: DownloadFile? = null,
    val classifiers: Map<String, DownloadFile>? = null,
)

@Serializable
data class LibraryExtract(val exclude: List<String> = emptyList())

/**
 * RuleEvaluator compares action against "allow"; any other value counts as disallow.
 */
@Serializable
data class LibraryRule(
    val action: String,
    val os: OsRule? = null,
)

@Serializable
data class OsRule(
    val name: String? = null,
    val arch: String? = null,
)

@Serializable
data class JavaVersionRef(
    val component: String? = null,
    val majorVersion: Int,
)

@Serializable
data class VersionManifest(val versions: List<VersionEntry>)

/**
 * Entries are kept as raw JsonElement, so their consumer decides how to read each one; both lists
 * default to empty when missing.
 */
@Serializable
data class VersionArguments(
    val game: List<kotlinx.serialization.json.JsonElement> = emptyList(),
    val jvm: List<kotlinx.serialization.json.JsonElement> = emptyList(),
)

/** Written after a complete install; lets the next start skip the downloads. */
@Serializable
data class MinecraftReadyMarker(
    val mcVersion: String,
    val clientSha1: String,
    val assetIndexId: String,
    val assetIndexSha1: String,
    val libraryCount: Int,
)
