/*
 * Declares the suspend calls for looking up Modrinth projects and versions by search, slug, id or
 * file hash. Implementations must supply search, bulk project, version-detail and id or hash
 * lookups. Three lookups have defaults, and the companion adds a mod search with fixed parameters.
 */
package dev.dorravo.launcher.modrinth

public interface ModrinthApi {
    public suspend fun searchProjects(
        query: String,
        projectType: String,
        gameVersion: String?,
        loader: String?,
        limit: Int,
        offset: Int,
        index: String,
    ): ModrinthSearchResult

    /**
     * Unless overridden, this throws IllegalStateException through error() rather than returning
     * null.
     */
    public suspend fun getProject(slug: String): ModrinthProject? = projectUnavailable()

    public suspend fun getProjectVersions(slug: String): List<ModrinthVersionDetail> = emptyVersionList()

    public suspend fun getProjects(ids: List<String>): List<ModrinthProject>

    public suspend fun getVersionDetails(
        projectId: String,
        gameVersion: String?,
        loader: String?,
    ): List<ModrinthVersionDetail>

    public suspend fun getVersionDetail(
        projectId: String,
        gameVersion: String?,
        loader: String?,
    ): ModrinthVersionDetail?

    public suspend fun getVersionsByIds(ids: List<String>): List<ModrinthVersion>

    /**
     * The default returns an empty map, so callers see no hash matched.
     */
    public suspend fun getVersionsByHashes(hashes: List<String>): Map<String, ModrinthVersion> = emptyVersionMap()

    public suspend fun getVersionDetailsByHashes(hashes: List<String>): List<ModrinthVersionDetail>

    public companion object {
        // Searches mods only, with no game version or loader filter, taking the first eight
        // results sorted by relevance.
        public suspend fun searchMods(
            api: ModrinthApi,
            query: String,
        ): ModrinthSearchResult = api.searchProjects(query, "mod", null, null, 8, 0, "relevance")

        private fun projectUnavailable(): ModrinthProject? = error("Project lookup unavailable")

        private fun emptyVersionList(): List<ModrinthVersionDetail> = emptyList()

        private fun emptyVersionMap(): Map<String, ModrinthVersion> = emptyMap()
    }
}
