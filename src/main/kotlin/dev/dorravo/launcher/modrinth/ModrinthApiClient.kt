/*
 * Wraps Modrinth API v2 calls for search, projects and versions behind ModrinthApi. GET calls go
 * through fetch and hash lookups through postHashes; both hand the response to readBody, which
 * returns null on 404 and throws on any other non-success status. Each public method turns that
 * null into an empty or null result, and otherwise decodes the text. The HttpClient is taken from
 * the client lambda on every request.
 */
package dev.dorravo.launcher.modrinth

import dev.dorravo.launcher.http.ApiClient
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** HTTP-клиент Modrinth API v2 (https://api.modrinth.com/v2). */
class ModrinthApiClient(
    private val baseUrl: String = "https://api.modrinth.com/v2",
    private val client: () -> HttpClient = { ApiClient.getClient() },
) : ModrinthApi {

    // ignoreUnknownKeys keeps extra fields in replies from breaking decoding.
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun searchProjects(
        query: String,
        projectType: String,
        gameVersion: String?,
        loader: String?,
        limit: Int,
        offset: Int,
        index: String,
    ): ModrinthSearchResult {
        // Project type is always sent, and a blank game version or loader adds no group. Example:
        // mod, 1.20.1 and fabric give
        // [["project_type:mod"],["versions:1.20.1"],["categories:fabric"]].
        val facets = buildList {
            add("[\"project_type:$projectType\"]")
            gameVersion?.takeIf { it.isNotBlank() }?.let { add("[\"versions:$it\"]") }
            loader?.takeIf { it.isNotBlank() }?.let { add("[\"categories:$it\"]") }
        }.joinToString(",", "[", "]")
        // A 404 yields a default ModrinthSearchResult rather than an error.
        val text = fetch("/search") {
            parameter("query", query)
            parameter("facets", facets)
            parameter("limit", limit)
            parameter("offset", offset)
            parameter("index", index)
        } ?: return ModrinthSearchResult()
        return json.decodeFromString(ModrinthSearchResult.serializer(), text)
    }

    override suspend fun getProject(slug: String): ModrinthProject? {
        // The slug is path-encoded, so characters such as / or spaces stay inside one path
        // segment.
        val text = fetch("/project/${slug.encodeURLPathPart()}") ?: return null
        return json.decodeFromString(ModrinthProject.serializer(), text)
    }

    override suspend fun getProjectVersions(slug: String): List<ModrinthVersionDetail> {
        val text = fetch("/project/${slug.encodeURLPathPart()}/version") ?: return emptyList()
        return json.decodeFromString(ListSerializer(ModrinthVersionDetail.serializer()), text)
    }

    override suspend fun getProjects(ids: List<String>): List<ModrinthProject> {
        if (ids.isEmpty()) return emptyList()
        // The ids go out as one JSON-array string in the query, for example ["a","b"]; an empty
        // list returns before any request is made.
        val text = fetch("/projects") { parameter("ids", jsonArray(ids)) } ?: return emptyList()
        return json.decodeFromString(ListSerializer(ModrinthProject.serializer()), text)
    }

    override suspend fun getVersionDetails(
        projectId: String,
        gameVersion: String?,
        loader: String?,
    ): List<ModrinthVersionDetail> {
        val text = fetch("/project/${projectId.encodeURLPathPart()}/version") {
            // Each filter is a one-element JSON array, and a blank value sends no parameter for
            // that filter.
            loader?.takeIf { it.isNotBlank() }?.let { parameter("loaders", jsonArray(listOf(it))) }
            gameVersion?.takeIf { it.isNotBlank() }?.let { parameter("game_versions", jsonArray(listOf(it))) }
        } ?: return emptyList()
        return json.decodeFromString(ListSerializer(ModrinthVersionDetail.serializer()), text)
    }

    /** Newest listed version for the game version and loader. */
    override suspend fun getVersionDetail(
        projectId: String,
        gameVersion: String?,
        loader: String?,
    ): ModrinthVersionDetail? = getVersionDetails(projectId, gameVersion, loader).firstOrNull()

    override suspend fun getVersionsByIds(ids: List<String>): List<ModrinthVersion> {
        if (ids.isEmpty()) return emptyList()
        val text = fetch("/versions") { parameter("ids", jsonArray(ids)) } ?: return emptyList()
        return json.decodeFromString(ListSerializer(ModrinthVersion.serializer()), text)
    }

    override suspend fun getVersionsByHashes(hashes: List<String>): Map<String, ModrinthVersion> {
        if (hashes.isEmpty()) return emptyMap()
        // The reply is decoded as a map from string key to version; an empty input returns before
        // any request is made.
        val text = postHashes(hashes) ?: return emptyMap()
        return json.decodeFromString(MapSerializer(String.serializer(), ModrinthVersion.serializer()), text)
    }

    override suspend fun getVersionDetailsByHashes(hashes: List<String>): List<ModrinthVersionDetail> {
        if (hashes.isEmpty()) return emptyList()
        val text = postHashes(hashes) ?: return emptyList()
        // Only the map values are kept, so the list no longer shows which key produced each
        // version.
        return json.decodeFromString(MapSerializer(String.serializer(), ModrinthVersionDetail.serializer()), text)
            .values.toList()
    }

    private suspend fun postHashes(hashes: List<String>): String? {
        // distinct() drops duplicate hashes before they are sent.
        val body = json.encodeToString(VersionHashesRequest.serializer(), VersionHashesRequest(hashes.distinct()))
        val response = client().post("$baseUrl/version_files") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        return readBody(response, "/version_files")
    }

    private suspend fun fetch(path: String, block: HttpRequestBuilder.() -> Unit = {}): String? {
        val response = client().get("$baseUrl$path", block)
        return readBody(response, path)
    }

    // 404 — объекта нет; прочие ошибки — исключение
    private suspend fun readBody(response: HttpResponse, path: String): String? {
        // 404 is checked first so that missing objects become null; check throws
        // IllegalStateException with the path and status for any other non-2xx status.
        if (response.status == HttpStatusCode.NotFound) return null
        check(response.status.isSuccess()) { "Modrinth $path: HTTP ${response.status.value}" }
        return response.bodyAsText()
    }

    // Uses the same Json instance, so listOf("a","b") becomes ["a","b"].
    private fun jsonArray(values: List<String>): String =
        json.encodeToString(ListSerializer(String.serializer()), values)
}
