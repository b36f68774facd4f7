package dev.dorravo.launcher.minecraft

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Resolves the `arguments.jvm` array from a Mojang [VersionJson],
 * evaluating rules, substituting placeholders, and dropping classpath and library path arguments.
 */
object JvmArgumentResolver {

    /**
     * Unknown keys in rule objects are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** JVM arguments (or prefixes ending in '=') that are left out of the resolved list. */
    private val ignoredJvmArgs = listOf("-cp", "-classpath", "\${classpath}", "-Djava.library.path=")

    /**
     * Resolves the JVM argument array from [versionJson], applying rule
     * evaluation, placeholder substitution, and filtering of ignored arguments.
     */
    fun resolveJvmArguments(
        versionJson: VersionJson,
        nativeOutput: Path
    ): List<String> {
        // A version file without an arguments section yields an empty list.
        val arguments = versionJson.arguments?.jvm.orEmpty()
        val nativesDirectory = nativeOutput.toAbsolutePath().toString()
        val placeholders = mapOf(
            "natives_directory" to nativesDirectory,
            "launcher_name" to "SampleLauncher",
            "launcher_version" to "3.7.0",
            "version_name" to versionJson.id,
            "classpath_separator" to File.pathSeparator
        )
        val resolved = arguments.flatMap { argument ->
            evaluateArgument(argument)
        }.mapNotNull { raw ->
            // Drop classpath and library path arguments
            if (ignoredJvmArgs.any { ignored -> raw == ignored || raw.startsWith(ignored) && ignored.endsWith("=") }) {
                // This runs before substitution, so the literal ${classpath} still matches. Prefix
                // matching applies only to entries ending in '='. For example,
                // -Djava.library.path=${natives_directory} is dropped, but -cpx is not.
                return@mapNotNull null
            }

            // Substitute placeholders, skipping the argument if any remain unresolved
            var missing = false
            val substituted = raw.replace(Regex("""\$\{(\w+)}""")) { match ->
                placeholders[match.groupValues[1]] ?: run {
                    // An unknown name is left as it is and causes the whole argument to be
                    // dropped.
                    missing = true; match.value
                }
            }
            if (missing) null else substituted
        }

        // Create directories below the natives directory that arguments refer to
        resolved.forEach { value ->
            val path = value.substringAfter('=', "").takeIf { path ->
                path.length > nativesDirectory.length && path.startsWith(nativesDirectory)
            } ?: return@forEach
            // Only the text after the first '=' is used, and failures are ignored so the launch
            // continues.
            runCatching { Files.createDirectories(Path.of(path)) }
        }
        return resolved
    }

    /** Evaluates a single JVM argument entry, handling both string and rule-object forms. */
    private fun evaluateArgument(element: JsonElement): List<String> {
        if (element is JsonPrimitive) {
            val value = element.content
            // Only JSON strings are kept; numbers, booleans and null are dropped.
            return listOfNotNull(value.takeIf { element.isString })
        }

        if (element !is JsonObject) return emptyList()
        val rulesElement = element["rules"]
        val rules = runCatching {
            rulesElement?.let { json.decodeFromJsonElement<List<LibraryRule>>(it) }
        }.getOrNull()
        // Any rule with a features key drops the entry, whatever its action. This reads the raw
        // JSON, so it applies even when decoding failed.
        if ((element["rules"] as? JsonArray)?.any { it is JsonObject && "features" in it } == true) {
            return emptyList()
        }
        if (!RuleEvaluator.allowed(rules)) return emptyList()

        return when (val value = element["value"]) {
            is JsonPrimitive -> listOf(value.content)
            is JsonArray -> value.mapNotNull { (it as? JsonPrimitive)?.content }
            else -> emptyList()
        }
    }
}
