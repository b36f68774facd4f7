/*
 * Puts a file cache in front of another ModrinthApi for three lookups: project batches, version
 * details by hash, and the single version detail for a project, loader and game version. The other
 * calls go straight to the wrapped api. Each cache file holds an envelope with its write time and
 * the serialized payload. A read decodes the envelope, checks its age against maxAgeMs, then
 * decodes the payload; an unreadable, undecodable or expired entry counts as a miss. Misses go to
 * the wrapped api in one batch, and each result is written back before it is returned.
 */
package dev.dorravo.launcher.modrinth

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.storage.SafeFileStore
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.time.Duration.Companion.hours
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/** On-disk cache for Modrinth project and version metadata in front of another [ModrinthApi]. */
class ModrinthMetadataCache(
    private val api: ModrinthApi = ModrinthApiClient(),
    private val cacheDir: Path = LauncherPaths.cacheDir.resolve("modrinth"),
    private val maxAgeMs: Long = DEFAULT_MAX_AGE_MS,
) : ModrinthApi {
    /**
     * Unknown keys are ignored, so a cached payload with fields the current classes lack still
     * decodes instead of becoming a miss.
     */
    private val json = Json(builderAction = ::configureJson)

    /**
     * Uncached pass-through; each call reaches the wrapped api.
     */
    override suspend fun getProject(id: String): ModrinthProject? = api.getProject(id)

    override suspend fun getProjectVersions(id: String): List<ModrinthVersionDetail> =
        api.getProjectVersions(id)

    override suspend fun getVersionsByHashes(hashes: List<String>): Map<String, ModrinthVersion> =
        api.getVersionsByHashes(hashes)

    /**
     * Duplicate ids are collapsed first, so each project is read and requested at most once. The
     * result lists cached projects first, then fetched ones, then stale fallbacks, and does not
     * follow the input order.
     */
    override suspend fun getProjects(ids: List<String>): List<ModrinthProject> {
        if (ids.isEmpty()) return emptyList()
        val distinctIds = ids.distinct()
        val cached = mutableListOf<ModrinthProject>()
        val stale = mutableListOf<ModrinthProject>()
        val missing = mutableListOf<String>()

        for (id in distinctIds) {
            val path = cacheDir.resolve("project-$id.json")
            val project =
                if (path.exists()) {
                    val envelope =
                        runCatching {
                                json.decodeFromString(CacheEnvelope.serializer(), path.readText())
                            }
                            .getOrNull()
                    // Entries stay fresh while the age is at most maxAgeMs. With the default
                    // 3,600,000 ms, an entry written at time 0 is used up to time 3,600,000
                    // inclusive and refetched one millisecond later.
                    if (
                        envelope != null &&
                            System.currentTimeMillis() - envelope.cachedAtMs <= maxAgeMs
                    ) {
                        runCatching {
                                json.decodeFromString(ModrinthProject.serializer(), envelope.payload)
                            }
                            .getOrNull()
                    } else {
                        null
                    }
                } else {
                    null
                }
            if (project != null) {
                // Entries cached without a description are fetched again but kept as a fallback.
                if (project.description == null) {
                    stale.add(project)
                    missing.add(id)
                } else {
                    cached.add(project)
                }
            } else {
                missing.add(id)
            }
        }

        if (missing.isEmpty()) return cached

        // Only missing or stale ids reach the wrapped api. Files are named by the id in the
        // response, so a later lookup hits only when it asks with that same id.
        val fetched = api.getProjects(missing)
        fetched.forEach { project ->
            Files.createDirectories(cacheDir)
            val envelope =
                CacheEnvelope(
                    System.currentTimeMillis(),
                    json.encodeToString(ModrinthProject.serializer(), project),
                )
            SafeFileStore.writeText(
                cacheDir.resolve("project-${project.id}.json"),
                json.encodeToString(CacheEnvelope.serializer(), envelope),
                false,
            )
        }
        // A stale project is returned only when the fetch brought back no project with its id. For
        // example, with a fresh and b cached without a description, an empty fetch yields [a,
        // stale b], and a fetch returning b yields [a, fetched b].
        return cached + fetched + stale.filterNot { s -> fetched.any { it.id == s.id } }
    }

    override suspend fun getVersionsByIds(ids: List<String>): List<ModrinthVersion> =
        api.getVersionsByIds(ids)

    override suspend fun searchProjects(
        query: String,
        projectType: String,
        gameVersion: String?,
        loader: String?,
        limit: Int,
        offset: Int,
        sort: String,
    ): ModrinthSearchResult =
        api.searchProjects(query, projectType, gameVersion, loader, limit, offset, sort)

    override suspend fun getVersionDetails(
        projectId: String,
        gameVersion: String?,
        loader: String?,
    ): List<ModrinthVersionDetail> = api.getVersionDetails(projectId, gameVersion, loader)

    /**
     * Duplicate hashes are collapsed, and cached details come before fetched ones in the result.
     */
    override suspend fun getVersionDetailsByHashes(hashes: List<String>): List<ModrinthVersionDetail> {
        if (hashes.isEmpty()) return emptyList()
        val distinctHashes = hashes.distinct()
        val cached = mutableListOf<ModrinthVersionDetail>()
        val missing = mutableListOf<String>()

        for (hash in distinctHashes) {
            val path = cacheDir.resolve("version-$hash.json")
            val detail =
                if (path.exists()) {
                    val envelope =
                        runCatching {
                                json.decodeFromString(CacheEnvelope.serializer(), path.readText())
                            }
                            .getOrNull()
                    if (
                        envelope != null &&
                            System.currentTimeMillis() - envelope.cachedAtMs <= maxAgeMs
                    ) {
                        runCatching {
                                json.decodeFromString(
                                    ModrinthVersionDetail.serializer(),
                                    envelope.payload,
                                )
                            }
                            .getOrNull()
                    } else {
                        null
                    }
                } else {
                    null
                }
            // Unlike projects, no entry is kept as a stale fallback here; any unusable entry is
            // simply requested again.
            if (detail != null) cached.add(detail) else missing.add(hash)
        }

        if (missing.isEmpty()) return cached

        // Only the unresolved hashes are sent, so a full cache hit makes no network call.
        val fetched = api.getVersionDetailsByHashes(missing)
        fetched.forEach { detail ->
            Files.createDirectories(cacheDir)
            val envelope =
                CacheEnvelope(
                    System.currentTimeMillis(),
                    json.encodeToString(ModrinthVersionDetail.serializer(), detail),
                )
            SafeFileStore.writeText(
                cacheDir.resolve("version-${detail.id}.json"),
                json.encodeToString(CacheEnvelope.serializer(), envelope),
                false,
            )
        }
        return cached + fetched
    }

    override suspend fun getVersionDetail(
        projectId: String,
        gameVersion: String?,
        loader: String?,
    ): ModrinthVersionDetail? {
        // A null loader or game version is written into the key as "null". For example, project p
        // with loader null and game version 1.20 uses latest-p-null-1.20.json.
        val key = "latest-$projectId-$loader-$gameVersion"
        val path = cacheDir.resolve("$key.json")
        if (path.exists()) {
            val envelope =
                runCatching {
                        json.decodeFromString(CacheEnvelope.serializer(), path.readText())
                    }
                    .getOrNull()
            if (
                envelope != null && System.currentTimeMillis() - envelope.cachedAtMs <= maxAgeMs
            ) {
                // The early return happens only when the payload decodes; otherwise control falls
                // through to the network fetch.
                runCatching {
                        json.decodeFromString(ModrinthVersionDetail.serializer(), envelope.payload)
                    }
                    .getOrNull()
                    ?.let {
                        return it
                    }
            }
        }
        // A null answer is not cached, so a combination with no matching version is requested from
        // the api on every call.
        val detail = api.getVersionDetail(projectId, gameVersion, loader) ?: return null
        Files.createDirectories(cacheDir)
        val envelope =
            CacheEnvelope(
                System.currentTimeMillis(),
                json.encodeToString(ModrinthVersionDetail.serializer(), detail),
            )
        // Writes to the same path that was read, replacing an expired or undecodable entry.
        SafeFileStore.writeText(path, json.encodeToString(CacheEnvelope.serializer(), envelope), false)
        return detail
    }

    private fun configureJson(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
    }

    companion object {
        /**
         * One hour, which is 3,600,000 ms.
         */
        private val DEFAULT_MAX_AGE_MS = 1.hours.inWholeMilliseconds
    }

    /**
     * The payload is kept as a string so that one envelope class serves both project and version
     * files, and the age check runs before the payload type is decoded.
     */
    @Serializable private data class CacheEnvelope(val cachedAtMs: Long, val payload: String)
}
