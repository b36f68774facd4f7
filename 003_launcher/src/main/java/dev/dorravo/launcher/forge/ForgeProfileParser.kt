/*
 * Decodes Forge profile JSON into ParsedForgeProfile and turns legacy argument templates into
 * command-line tokens. parseForgeProfile picks the legacy or NeoForge decoder by whether a
 * top-level minecraftArguments key exists, and filters libraries only on the legacy path.
 * buildGameArguments quotes values containing whitespace before splitting, so each one stays a
 * single token.
 */
package dev.dorravo.launcher.forge

import dev.dorravo.launcher.neoforge.NeoForgeProfileJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

object ForgeProfileParser {

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Legacy means below 1.13: "1.12.2" is true, "1.13" false; a missing minor counts as 0, so "1"
     * is true, and a non-numeric major returns false.
     */
    fun isLegacyVersion(version: String): Boolean {
        val parts = version.split('.')
        val major = parts.getOrNull(0)?.toIntOrNull() ?: return false
        val minor = parts.getOrNull(1)?.toIntOrNull() ?: 0
        return major == 1 && minor < 13 || major < 1
    }

    fun parseInstallProfile(jsonString: String): ForgeInstallProfileRoot =
        json.decodeFromString<ForgeInstallProfileRoot>(jsonString)

    /**
     * Key presence alone decides, even when its value is null; a root that is not a JSON object
     * throws instead of returning false.
     */
    fun isLegacyProfile(jsonString: String): Boolean {
        val obj = json.parseToJsonElement(jsonString).jsonObject
        return "minecraftArguments" in obj
    }

    fun parseForgeProfile(jsonString: String): ParsedForgeProfile {
        if (isLegacyProfile(jsonString)) {
            val legacy = json.decodeFromString<ForgeLegacyVersionInfo>(jsonString)
            return ParsedForgeProfile(
                mainClass = legacy.mainClass,
                libraryNames = filterLibraries(legacy.libraries).map { it.name },
                legacyMinecraftArguments = legacy.minecraftArguments,
                assets = legacy.assets,
            )
        }
        val neo = json.decodeFromString<NeoForgeProfileJson>(jsonString)
        return ParsedForgeProfile(
            mainClass = neo.mainClass,
            libraryNames = neo.libraries.map { it.name },
            launchArguments = neo.arguments,
        )
    }

    /**
     * Drops only entries with serverReq true and clientReq false; a null flag on either side keeps
     * the library.
     */
    fun filterLibraries(libs: List<ForgeLegacyLibrary>): List<ForgeLegacyLibrary> =
        libs.filterNot { it.serverReq == true && it.clientReq == false }

    fun buildGameArguments(
        template: String,
        playerName: String,
        uuid: String,
        accessToken: String,
        versionName: String,
        gameDirectory: String,
        assetsRoot: String,
        assetsIndexName: String,
    ): List<String> {
        // Values with whitespace are wrapped in quotes so the splitter below keeps them whole;
        // user properties and user type get fixed literals.
        val resolved = template
            .replace("\${auth_player_name}", playerName.withQuotesIfWhitespace())
            .replace("\${version_name}", versionName.withQuotesIfWhitespace())
            .replace("\${game_directory}", gameDirectory.withQuotesIfWhitespace())
            .replace("\${assets_root}", assetsRoot.withQuotesIfWhitespace())
            .replace("\${assets_index_name}", assetsIndexName.withQuotesIfWhitespace())
            .replace("\${auth_uuid}", uuid.withQuotesIfWhitespace())
            .replace("\${auth_access_token}", accessToken.withQuotesIfWhitespace())
            .replace("\${user_properties}", "{}")
            .replace("\${user_type}", "legacy")

        // Split on whitespace, keeping quoted sections together and dropping the quotes
        val result = mutableListOf<String>()
        val current = StringBuilder()
        var inQuotes = false
        for (char in resolved) {
            when {
                // A quote only toggles the mode and is never appended, so a quoted C:\My Games
                // becomes the single token C:\My Games; an unclosed quote merges the rest into one
                // token.
                char == '"' -> inQuotes = !inQuotes
                char.isWhitespace() && !inQuotes -> {
                    // Runs of whitespace yield no empty tokens, because a token is emitted only
                    // when non-empty.
                    if (current.isNotEmpty()) {
                        result.add(current.toString())
                        current.clear()
                    }
                }
                else -> current.append(char)
            }
        }
        if (current.isNotEmpty()) result.add(current.toString())
        return result
    }

    private fun String.withQuotesIfWhitespace(): String =
        if (any { it.isWhitespace() }) "\"$this\"" else this
}
