/*
 * Looks up a player's skin by username through Mojang's web APIs. fetchSkin checks and normalizes
 * the name, returns a cached result younger than ten minutes, and otherwise calls
 * fetchProfileSkin. fetchProfileSkin resolves the name to a UUID and reads the session profile. It
 * then pulls out the base64 "textures" property with extractTextureValue and decodes it with
 * decodeTextures into a URL and a slim flag. Finally it downloads the PNG and checks it with
 * SkinValidator. Results, including null misses, are stored in one shared ConcurrentHashMap.
 */
package dev.dorravo.launcher.profile

import dev.dorravo.launcher.http.ApiClient
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

class MojangSkinFetcher private constructor(
    private val httpClient: HttpClient,
) {
    /**
     * Public constructor that uses the shared client returned by ApiClient.getClient().
     */
    constructor() : this(ApiClient.getClient())

    /**
     * A null value records a miss, so repeated lookups of an unknown name skip the network until
     * the entry expires. timestamp is epoch milliseconds at store time.
     */
    private class CacheEntry(
        val value: SkinData?,
        val timestamp: Long,
    )

    // Keyed by lowercased username; misses are cached as well.
    private val cache = ConcurrentHashMap<String, CacheEntry>()

    suspend fun fetchSkin(username: String): SkinData? {
        val trimmed = username.trim()

        // Names outside 3–16 letters, digits or underscores, such as "ab" or "a-b", return null
        // without any request or cache entry.
        if (!USERNAME_REGEX.matches(trimmed)) {
            return null
        }

        // Lowercasing makes "Steve" and "steve" share one cache entry.
        val key = trimmed.lowercase()
        val now = System.currentTimeMillis()
        // An entry is fresh while under 600,000 ms old. A stale entry is not removed here; it is
        // overwritten below. Two concurrent callers for the same key may both fetch, and the last
        // write wins.
        cache[key]?.let { entry ->
            if (now - entry.timestamp < 10 * 60 * 1000L) {
                return entry.value
            }
        }

        val result = fetchProfileSkin(trimmed)
        // Only reached when fetchProfileSkin returns. If it throws, the exception propagates and
        // any older entry stays in place.
        cache[key] = CacheEntry(result, System.currentTimeMillis())
        return result
    }

    private suspend fun fetchProfileSkin(username: String): SkinData? {
        val uuidResponse =
            httpClient.get("https://api.mojang.com/users/profiles/minecraft/$username")
        // 204 and 404 mean no such player and become a cacheable null. Other non-2xx statuses
        // throw, so they are never cached.
        if (uuidResponse.status.value == 204 || uuidResponse.status.value == 404) {
            return null
        }
        if (!uuidResponse.status.isSuccess()) {
            throw IllegalStateException("Mojang HTTP ${uuidResponse.status.value}")
        }
        val uuidRoot = Json.parseToJsonElement(uuidResponse.bodyAsText()).jsonObject
        // A body without an "id" string also yields a cached null.
        val uuid = uuidRoot["id"]?.jsonPrimitive?.contentOrNull ?: return null

        val profileResponse =
            httpClient.get("https://sessionserver.mojang.com/session/minecraft/profile/$uuid")
        if (profileResponse.status.value == 204 || profileResponse.status.value == 404) {
            return null
        }
        if (!profileResponse.status.isSuccess()) {
            throw IllegalStateException("Mojang session HTTP ${profileResponse.status.value}")
        }

        val profileJson = profileResponse.bodyAsText()
        val base64 = extractTextureValue(profileJson) ?: return null
        val decoded = decodeTextures(base64) ?: return null

        // decoded.first is the URL after decodeTextures has checked its host and forced it to
        // https.
        val skinResponse = httpClient.get(decoded.first)

        val pngBytes = skinResponse.body<ByteArray>()

        // A non-null result means the image was rejected.
        val validation = SkinValidator.validate(pngBytes)
        if (validation != null) {
            return null
        }

        return SkinData(
            url = decoded.first,
            isSlim = decoded.second,
            pngBytes = pngBytes,
        )
    }

    companion object {
        private val USERNAME_REGEX = Regex("^[A-Za-z0-9_]{3,16}$")

        /**
         * Returns the "value" string of the first properties entry whose "name" is "textures".
         * Returns null when the JSON, the array or that entry is absent, and any parsing exception
         * also becomes null.
         */
        fun extractTextureValue(profileJson: String): String? {
            return try {
                val root = Json.parseToJsonElement(profileJson).jsonObject
                val propertiesElement = root["properties"] ?: return null
                val properties = propertiesElement.jsonArray ?: return null
                val texturesEntry =
                    properties.map { it.jsonObject }.firstOrNull { obj ->
                        val name = obj["name"]?.jsonPrimitive?.contentOrNull
                        name == "textures"
                    } ?: return null
                val valueElement = texturesEntry["value"] ?: return null
                valueElement.jsonPrimitive?.contentOrNull
            } catch (_: Throwable) {
                null
            }
        }

        /**
         * Decodes standard base64 into JSON and reads textures.SKIN.url and
         * textures.SKIN.metadata.model. The flag is true only when model is "slim", so missing
         * metadata means the classic model. Any decoding or parsing error returns null.
         */
        fun decodeTextures(textureValueBase64: String): Pair<String, Boolean>? {
            return try {
                val decodedBytes = Base64.getDecoder().decode(textureValueBase64)
                val decodedJson = decodedBytes.decodeToString()
                val root = Json.parseToJsonElement(decodedJson).jsonObject
                val texturesElement = root["textures"] ?: return null
                val textures = texturesElement.jsonObject
                val skinElement = textures["SKIN"] ?: return null
                val skin = skinElement.jsonObject
                val urlElement = skin["url"] ?: return null
                val url = urlElement.jsonPrimitive?.contentOrNull ?: return null
                // Only accept skins hosted on the official texture server.
                if (!url.matches(
                        Regex("^https?://textures\\.minecraft\\.net/texture/[0-9a-fA-F]+$"),
                    )
                ) {
                    return null
                }
                // The safe cast turns absent or non-object metadata into null instead of throwing.
                val metadata = skin["metadata"].let { it as? JsonObject }
                val modelElement = metadata?.get("model")
                val model = modelElement?.let { it.jsonPrimitive?.contentOrNull }
                val safeUrl = url.replaceFirst("http://", "https://")
                safeUrl to (model == "slim")
            } catch (_: Throwable) {
                null
            }
        }
    }
}
