package dev.dorravo.launcher.modrinth

import java.net.URI

/** Ссылка на модпак Modrinth, введённая в поле импорта. */
sealed interface ModrinthLink {
    /** Страница модпака (modrinth.com/modpack/slug[/version/id]). */
    data class Project(val slug: String, val versionId: String?) : ModrinthLink

    /** Прямая ссылка на .mrpack с CDN Modrinth: по ней видны id проекта и версии. */
    data class MrpackUnrecognized(val url: String, val projectId: String, val versionId: String) : ModrinthLink

    /** Любая другая прямая ссылка на .mrpack. */
    data class Archive(val url: String) : ModrinthLink

    companion object {
        /** null — ссылка не на модпак. */
        fun parse(value: String): ModrinthLink? {
            val source = runCatching { ModrinthResolver.parseLink(value) }.getOrNull() ?: return null
            return when (source) {
                is ModrinthInstallSource.ProjectSource -> Project(source.slug, source.versionId)
                is ModrinthInstallSource.ArchiveSource -> {
                    val uri = URI(source.url)
                    val segments = uri.path.trim('/').split('/')
                    if (uri.host.equals("cdn.modrinth.com", true) && segments.size >= 5 &&
                        segments[0] == "data" && segments[2] == "versions"
                    ) {
                        MrpackUnrecognized(source.url, segments[1], segments[3])
                    } else {
                        Archive(source.url)
                    }
                }
            }
        }
    }
}
