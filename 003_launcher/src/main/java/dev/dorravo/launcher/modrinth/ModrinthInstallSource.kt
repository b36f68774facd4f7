package dev.dorravo.launcher.modrinth

sealed interface ModrinthInstallSource {
    data class Project(
        val slug: String,
        val version: String? = null,
    ) : ModrinthInstallSource

    data class Archive(
        val url: String,
    ) : ModrinthInstallSource
}
