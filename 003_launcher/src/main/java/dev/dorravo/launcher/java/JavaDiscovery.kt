/*
 * Finds Java runtimes on this machine. For each candidate home directory it runs that home's java
 * binary with -version and keeps the runtime only if the process exits cleanly and reports a major
 * version in SUPPORTED_MAJORS. Candidates come from ordered discovery layers (JAVA_HOME and PATH,
 * other launchers' folders, the Windows registry, common install roots, Prism, the Minecraft
 * runtime folder, and the managed folder). mergeLayer folds them into a map keyed by major version
 * and normalized home, and JavaDiscoverySource.compareInstallations picks the winner for each key.
 * Every probe starts a child process and waits up to a timeout, so all discovery calls block the
 * calling thread unless run through discoverPhased. discoverOrdered writes its result to a JSON
 * cache file, which loadDiskCache later reads back.
 */
package dev.dorravo.launcher.java

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.config.JavaConfig
import dev.dorravo.launcher.storage.SafeFileStore
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

object JavaDiscovery {
    /**
     * Applied at every stage: probes, mergeLayer, mergeInstallations and loadDiskCache all drop
     * runtimes whose major is not in this set.
     */
    val SUPPORTED_MAJORS: Set<Int> = MinecraftJavaRequirements.KNOWN_MAJORS.toSet()
    /**
     * Default wait for each child process: java -version, where.exe, sh and reg all use it.
     */
    const val PROBE_TIMEOUT_SECONDS: Long = 5

    /** Longer probe for first-run provisioned JREs. */
    const val FRESH_INSTALL_PROBE_TIMEOUT_SECONDS: Long = 30

    /** JSON format for the discovery cache file. */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Recomputed on each access, so it always follows the current LauncherPaths.cacheDir.
     */
    private val cacheFile: Path
        get() = LauncherPaths.cacheDir.resolve("java-discovery.json")

    /**
     * Order matters in two ways. discoverUntilMajor walks this list front to back and stops at the
     * first layer that yields the required major. In mergeLayer, an entry that compares equal to
     * one already stored does not replace it, so on ties the earlier layer wins.
     */
    val discoveryLayers: List<JavaDiscoveryLayer> = listOf(
        JavaDiscoveryLayer(JavaDiscoverySource.Path) { discoverPathLayer() },
        JavaDiscoveryLayer(JavaDiscoverySource.Modrinth) { ModrinthJavaPaths.discoverInstallations() },
        JavaDiscoveryLayer(JavaDiscoverySource.CurseForge) { CurseForgeJavaPaths.discoverInstallations() },
        JavaDiscoveryLayer(JavaDiscoverySource.TLauncher) { TLauncherJavaPaths.discoverInstallations() },
        JavaDiscoveryLayer(JavaDiscoverySource.Registry) { discoverRegistryLayer() },
        JavaDiscoveryLayer(JavaDiscoverySource.Common) { discoverCommonLayer() },
        JavaDiscoveryLayer(JavaDiscoverySource.Prism) { discoverPrismLayer() },
        JavaDiscoveryLayer(JavaDiscoverySource.Minecraft) { discoverMinecraftRuntimeLayer() },
        JavaDiscoveryLayer(JavaDiscoverySource.Managed) { discoverManagedLayer() },
    )

    fun discoverConfigured(
        config: JavaConfig,
        managedRoot: Path = LauncherPaths.javaDir,
    ): List<JavaInstallation> {
        // A linked set keeps insertion order (managed first) and collapses installations that
        // compare equal.
        val found = linkedSetOf<JavaInstallation>()
        probeAllManagedJava(managedRoot).forEach { found += it }

        // Each override maps a major-version string to a home. Keys that are not integers are
        // skipped. The probed runtime is kept only if its real major matches the key, so "21"
        // pointing at a Java 17 home adds nothing.
        config.pathOverrides.forEach { (majorStr, homePath) ->
            majorStr.toIntOrNull()?.let { major ->
                probeJavaHome(Path.of(homePath))
                    ?.takeIf { it.majorVersion == major }
                    ?.let { found += it.copy(source = JavaDiscoverySource.Configured.id) }
            }
        }

        // The single config.path is consulted only when there are no per-major overrides, and a
        // blank value is ignored.
        config.path?.takeIf { it.isNotBlank() && config.pathOverrides.isEmpty() }?.let {
            probeJavaHome(Path.of(it))?.let { jre ->
                found += jre.copy(source = JavaDiscoverySource.Configured.id)
            }
        }

        // No SUPPORTED_MAJORS filter is needed here because probeJavaAtHome already rejects
        // unsupported majors.
        return found.sortedWith(JavaDiscoverySource.compareInstallations())
    }

    fun probeAllManagedJava(managedRoot: Path = LauncherPaths.javaDir): List<JavaInstallation> {
        // A missing or non-directory managed root yields an empty list rather than letting
        // Files.list throw.
        if (!managedRoot.isDirectory()) return emptyList()
        val managed = mutableListOf<JavaInstallation>()

        // The fixed zulu-25-managed home is probed first, so it comes before the jre-* homes in
        // the result.
        managedRoot.resolve("zulu-25-managed").takeIf { it.isDirectory() }?.let { home ->
            probeJavaHome(home)?.let {
                managed += it.copy(source = JavaDiscoverySource.Managed.id)
            }
        }

        // Files.list holds an open directory handle, and use closes it. Listing order depends on
        // the filesystem.
        Files.list(managedRoot).use { stream ->
            stream
                .filter { it.isDirectory() && it.fileName.toString().startsWith("jre-") }
                .forEach { home ->
                    probeJavaHome(home)?.let {
                        managed += it.copy(source = JavaDiscoverySource.Managed.id)
                    }
                }
        }
        // distinctBy keeps the first entry for each normalized home.
        return managed
            .distinctBy { it.path.toAbsolutePath().normalize() }
    }

    fun probeJavaHome(
        candidate: Path,
        timeoutSeconds: Long = PROBE_TIMEOUT_SECONDS,
    ): JavaInstallation? =
        normalizeJavaHome(candidate)?.let { home ->
            probeJavaAtHome(home, timeoutSeconds = timeoutSeconds)
        }

    /**
     * Accepts a java binary, a bin directory or a home directory, and returns the home. For
     * example, /opt/jdk/bin/java and /opt/jdk/bin both give /opt/jdk, and /opt/jdk with a bin
     * subdirectory gives itself. Name matching ignores case. The result is null if the path does
     * not exist or matches none of these shapes.
     */
    internal fun normalizeJavaHome(candidate: Path): Path? {
        if (!candidate.exists()) return null
        val absolute = candidate.toAbsolutePath().normalize()
        return when {
            absolute.fileName.toString().lowercase() == "java.exe" ||
                absolute.fileName.toString().lowercase() == "java" -> absolute.parent?.parent
            absolute.fileName.toString().lowercase() == "bin" -> absolute.parent
            absolute.resolve("bin").isDirectory() -> absolute
            else -> null
        }?.toAbsolutePath()?.normalize()
    }

    /**
     * Same as discoverConfigured: only configured and managed runtimes, with no discovery layers
     * run.
     */
    fun discoverQuick(
        config: JavaConfig,
        managedRoot: Path = LauncherPaths.javaDir,
    ): List<JavaInstallation> = discoverConfigured(config, managedRoot)

    /** Merges several layers, keeping the preferred entry per major version and home. */
    fun mergeInstallations(
        vararg layers: List<JavaInstallation>,
    ): List<JavaInstallation> {
        // Keyed by (major, normalized home), so the same home reported by several layers collapses
        // to the preferred entry.
        val merged = LinkedHashMap<Pair<Int, Path>, JavaInstallation>()
        layers.forEach { layer ->
            mergeLayer(merged, layer)
        }
        // The filter repeats mergeLayer's check; the sort gives callers the compareInstallations
        // order instead of insertion order.
        return merged.values
            .filter { it.majorVersion in SUPPORTED_MAJORS }
            .sortedWith(JavaDiscoverySource.compareInstallations())
    }

    /**
     * Runs every layer with no early exit, so its cost is the sum of all probes. The final list
     * also replaces the disk cache, which makes it the next loadDiskCache result.
     */
    fun discoverOrdered(): List<JavaInstallation> {
        val merged = LinkedHashMap<Pair<Int, Path>, JavaInstallation>()
        for (layer in discoveryLayers) {
            mergeLayer(merged, layer.discover())
        }
        return merged.values
            .filter { it.majorVersion in SUPPORTED_MAJORS }
            .sortedWith(JavaDiscoverySource.compareInstallations())
            .also(::saveDiskCache)
    }

    /** Runs phased discovery on the IO dispatcher. */
    suspend fun discoverPhased(
        config: JavaConfig,
        managedRoot: Path = LauncherPaths.javaDir,
        onPartial: (List<JavaInstallation>) -> Unit = {},
    ): List<JavaInstallation> =
        withContext(Dispatchers.IO, PhasedJavaDiscovery(config, managedRoot, onPartial))

    /**
     * Configured/managed installations first, then each discovery layer in order
     * until [requiredMajor] is found.
     */
    fun discoverUntilMajor(
        requiredMajor: Int,
        config: JavaConfig,
        managedRoot: Path = LauncherPaths.javaDir,
        onLayer: (JavaDiscoveryLayer, List<JavaInstallation>) -> Unit = { _, _ -> },
    ): List<JavaInstallation> {
        // Unlike discoverOrdered, this map is returned in insertion order, unsorted, and nothing
        // is written to the cache.
        val merged = LinkedHashMap<Pair<Int, Path>, JavaInstallation>()
        fun hasMajor() = merged.values.any { it.majorVersion == requiredMajor }

        // Configured and managed runtimes are checked first, so a matching one avoids spawning any
        // layer probes.
        mergeLayer(merged, discoverConfigured(config, managedRoot))
        if (hasMajor()) return merged.values.toList()

        for (layer in discoveryLayers) {
            // onLayer fires twice per layer. The first call passes an empty list as a start
            // signal; the second passes the cumulative merged values, not just this layer's
            // results.
            onLayer(layer, emptyList())
            val result = when (layer.source) {
                // Only the Path layer receives requiredMajor, so it can stop after the first
                // matching java instead of probing every PATH entry.
                JavaDiscoverySource.Path -> discoverPathLayer(requiredMajor)
                else -> layer.discover()
            }
            mergeLayer(merged, result)
            onLayer(layer, merged.values.toList())
            if (hasMajor()) return merged.values.toList()
        }
        // Reached when no layer produced requiredMajor; callers must check the list for that major
        // themselves.
        return merged.values.toList()
    }

    /** JAVA_HOME first, then PATH `java` resolution. */
    private fun discoverPathLayer(requiredMajor: Int? = null): List<JavaInstallation> {
        // Keyed by normalized home, so JAVA_HOME and a PATH entry resolving to the same home share
        // one slot, and the later probe overwrites it.
        val out = LinkedHashMap<Path, JavaInstallation>()

        fun addIfUseful(java: JavaInstallation?) {
            java?.let {
                out[it.path.toAbsolutePath().normalize()] =
                    it.copy(source = JavaDiscoverySource.Path.id)
            }
        }

        // With requiredMajor null this is always true. The function then returns right after the
        // JAVA_HOME probe whenever JAVA_HOME is non-blank, and otherwise after the first PATH
        // candidate whose home is new.
        fun hasAccepted(): Boolean =
            requiredMajor == null || out.values.any { it.majorVersion == requiredMajor }

        System.getenv("JAVA_HOME")?.takeIf { it.isNotBlank() }?.let { javaHome ->
            addIfUseful(probeJavaHome(Path.of(javaHome)))
            if (hasAccepted()) return out.values.toList()
        }

        // At most eight PATH hits are considered. The non-Windows resolver returns at most one.
        resolveJavaExecutablesFromPath().take(8).forEach { exe ->
            val home = normalizeJavaHome(exe) ?: return@forEach
            // Skips homes already probed, for example the JAVA_HOME home, so the same java is not
            // launched twice.
            if (home !in out) {
                addIfUseful(probeJavaAtHome(home, sourceHint = JavaDiscoverySource.Path.id))
                if (hasAccepted()) return out.values.toList()
            }
        }

        return out.values.toList()
    }

    private fun discoverManagedLayer(): List<JavaInstallation> = probeAllManagedJava()

    /** Windows-only registry scan. */
    private fun discoverRegistryLayer(): List<JavaInstallation> {
        // On other systems no reg process is started.
        if (!isWindows()) return emptyList()
        val keys = listOf(
            "SOFTWARE\\JavaSoft\\JDK",
            "SOFTWARE\\JavaSoft\\Java Development Kit",
            "SOFTWARE\\JavaSoft\\JRE",
            "SOFTWARE\\JavaSoft\\Java Runtime Environment",
            "SOFTWARE\\Eclipse Adoptium\\JDK",
            "SOFTWARE\\Microsoft\\JDK",
        )
        // The set drops homes that appear under several keys or in both registry views.
        val homes = linkedSetOf<Path>()
        for (key in keys) {
            homes += readRegistryJavaHomes("HKLM\\$key")
            // Also reads the 32-bit view: SOFTWARE\JavaSoft\JDK becomes
            // HKLM\SOFTWARE\WOW6432Node\JavaSoft\JDK.
            homes += readRegistryJavaHomes("HKLM\\SOFTWARE\\WOW6432Node\\${key.removePrefix("SOFTWARE\\")}")
        }
        // Registry values go straight to probeJavaAtHome without normalizeJavaHome, so each value
        // must already be a home containing bin/java(.exe). Homes that fail the probe are dropped.
        return homes.mapNotNull { home ->
            probeJavaAtHome(home, sourceHint = JavaDiscoverySource.Registry.id)
        }
    }

    private fun discoverCommonLayer(): List<JavaInstallation> {
        // Windows and Unix roots are listed together regardless of OS; roots that are not
        // directories are skipped in listImmediateJavaHomes.
        val roots = listOf(
            Path.of("C:/Program Files/Java"),
            Path.of("C:/Program Files (x86)/Java"),
            Path.of("C:/Program Files/Eclipse Adoptium"),
            Path.of("C:/Program Files/Microsoft"),
            Path.of("C:/Program Files/Zulu"),
            Path.of("C:/Program Files/Common Files/Oracle/Java"),
            Path.of("/Library/Java/JavaVirtualMachines"),
            Path.of("/usr/lib/jvm"),
        )
        return listImmediateJavaHomes(roots, JavaDiscoverySource.Common.id)
    }

    private fun discoverPrismLayer(): List<JavaInstallation> {
        val home = Path.of(System.getProperty("user.home"))
        val roots = listOf(
            home.resolve(".local/share/PrismLauncher/java"),
            home.resolve("AppData/Roaming/PrismLauncher/java"),
        )
        return listImmediateJavaHomes(roots, JavaDiscoverySource.Prism.id)
    }

    private fun discoverMinecraftRuntimeLayer(): List<JavaInstallation> {
        // For each <component>/<platform> pair, the nested <platform>/<component> folder is tried
        // first, then <platform> itself. For example, runtime/X/Y/X is probed before runtime/X/Y.
        val runtimeRoot = Path.of(System.getProperty("user.home")).resolve(".minecraft/runtime")
        if (!runtimeRoot.isDirectory()) return emptyList()
        val out = mutableListOf<JavaInstallation>()
        // Both directory levels are listed through use, so every nested stream is closed.
        Files.list(runtimeRoot).use { components ->
            components
                .filter { it.isDirectory() }
                .forEach { componentDir ->
                    Files.list(componentDir).use { platforms ->
                        platforms
                            .filter { it.isDirectory() }
                            .forEach { platformDir ->
                                (probeJavaHome(platformDir.resolve(componentDir.fileName.toString()))
                                    ?: probeJavaHome(platformDir))?.let {
                                    out += it.copy(source = JavaDiscoverySource.Minecraft.id)
                                }
                            }
                    }
                }
        }
        return out.distinctBy { it.path.toAbsolutePath().normalize() }
    }

    /**
     * Looks only one level deep: each root itself and its immediate subdirectories, for example
     * /usr/lib/jvm and /usr/lib/jvm/<name>.
     */
    private fun listImmediateJavaHomes(roots: List<Path>, source: String): List<JavaInstallation> {
        val out = mutableListOf<JavaInstallation>()
        for (root in roots) {
            if (!root.isDirectory()) continue
            probeJavaHome(root)?.let { out += it.copy(source = source) }
            Files.list(root).use { children ->
                children.filter { it.isDirectory() }.forEach { child ->
                    probeJavaHome(child)?.let { out += it.copy(source = source) }
                }
            }
        }
        return out.distinctBy { it.path.toAbsolutePath().normalize() }
    }

    /**
     * Entries with unsupported majors are skipped. A new entry replaces an existing one with the
     * same key only when compareInstallations ranks it strictly first (negative result), so ties
     * keep the earlier entry.
     */
    internal fun mergeLayer(
        merged: LinkedHashMap<Pair<Int, Path>, JavaInstallation>,
        layerResults: List<JavaInstallation>,
    ) {
        for (java in layerResults) {
            if (java.majorVersion !in SUPPORTED_MAJORS) continue
            val key = java.majorVersion to java.path.toAbsolutePath().normalize()
            val existing = merged[key]
            if (existing == null ||
                JavaDiscoverySource.compareInstallations().compare(java, existing) < 0
            ) {
                merged[key] = java
            }
        }
    }

    /** Parse `java.home = ...` from `java -XshowSettings:properties -version` output. */
    internal fun parseJavaHomeFromSettingsOutput(output: String): Path? {
        // MULTILINE makes ^ and $ match per line, and only the first match is used. For example, "
        // java.home = /opt/jdk" gives /opt/jdk.
        val match = Regex("""^\s*java\.home\s*=\s*(.+)$""", RegexOption.MULTILINE).find(output)
            ?: return null
        return Path.of(match.groupValues[1].trim())
    }

    private fun probeJavaViaSettings(javaCommand: List<String>): JavaInstallation? {
        val process = runCatching {
            ProcessBuilder(javaCommand + listOf("-XshowSettings:properties", "-version"))
                .redirectErrorStream(true)
                .start()
        }.getOrNull() ?: return null

        if (!process.waitFor(PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            return null
        }
        val output = process.inputStream.bufferedReader().readText()
        val major = parseMajorVersion(output) ?: return null
        if (major !in SUPPORTED_MAJORS) return null
        val home = parseJavaHomeFromSettingsOutput(output)?.let { homePath ->
            probeJavaAtHome(homePath, sourceHint = JavaDiscoverySource.Path.id)
                ?: homePath.toAbsolutePath().normalize().let { normalized ->
                    JavaInstallation(
                        path = normalized,
                        version = output.lineSequence().firstOrNull { "version" in it.lowercase() }?.trim()
                            ?: "unknown",
                        majorVersion = major,
                        source = JavaDiscoverySource.Path.id,
                    )
                }
        }
        return home
    }

    /**
     * On Windows, where.exe prints every match, one per line. Elsewhere, a login shell (sh -lc)
     * resolves java using the profile's PATH, and only its first output line is taken. A failure
     * to start or a timeout yields an empty list.
     */
    private fun resolveJavaExecutablesFromPath(): List<Path> {
        return if (isWindows()) {
            runCatching {
                val process = ProcessBuilder("where.exe", "java")
                    .redirectErrorStream(true)
                    .start()
                if (!process.waitFor(PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    process.destroyForcibly()
                    emptyList()
                } else {
                    process.inputStream.bufferedReader()
                        .readText()
                        .lineSequence()
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }
                        .map { Path.of(it) }
                        .toList()
                }
            }.getOrDefault(emptyList())
        } else {
            runCatching {
                val process = ProcessBuilder("sh", "-lc", "command -v java || which java")
                    .redirectErrorStream(true)
                    .start()
                if (!process.waitFor(PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    process.destroyForcibly()
                    emptyList()
                } else {
                    val line = process.inputStream.bufferedReader().readText().trim()
                    if (line.isBlank()) emptyList() else listOf(Path.of(line.lineSequence().first()))
                }
            }.getOrDefault(emptyList())
        }
    }

    private fun probeJavaAtHome(
        home: Path,
        sourceHint: String? = null,
        timeoutSeconds: Long = PROBE_TIMEOUT_SECONDS,
    ): JavaInstallation? {
        // resolveJavaBin can return the home itself when it is named java, so existence must be
        // checked separately.
        val javaBin = resolveJavaBin(home) ?: return null
        if (!javaBin.exists()) return null

        val process = runCatching {
            ProcessBuilder(javaBin.toString(), "-version")
                .redirectErrorStream(true)
                .start()
        }.getOrNull() ?: return null
        // On timeout the child is killed and the runtime is treated as absent.
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            return null
        }
        // exitValue is safe to read here because waitFor returned true, meaning the process ended.
        if (process.exitValue() != 0) return null

        // Stderr is merged into stdout, and java -version prints its banner on stderr, so this
        // text holds the version lines.
        val output = process.inputStream.bufferedReader().readText()
        val version = parseMajorVersion(output) ?: return null
        if (version !in SUPPORTED_MAJORS) return null

        val resolvedHome = home.toAbsolutePath().normalize()
        // Without a hint, a home under the launcher's java directory counts as Managed; anything
        // else counts as Common.
        val source = sourceHint ?: when {
            resolvedHome.startsWith(LauncherPaths.javaDir) -> JavaDiscoverySource.Managed.id
            else -> JavaDiscoverySource.Common.id
        }
        return JavaInstallation(
            path = resolvedHome,
            version = output.lineSequence().firstOrNull()?.trim() ?: "unknown",
            majorVersion = version,
            source = source,
        )
    }

    /**
     * Any read or parse failure yields an empty list. Entries are not re-probed; they are only
     * dropped when their path no longer exists or their major is unsupported.
     */
    fun loadDiskCache(): List<JavaInstallation> {
        return try {
            val file = cacheFile
            if (!file.exists()) return emptyList()
            val cached = json.decodeFromString(JavaDiscoveryCacheFile.serializer(), file.readText())
            cached.entries
                .mapNotNull { entry ->
                    runCatching {
                        JavaInstallation(
                            path = Path.of(entry.path),
                            version = entry.version,
                            majorVersion = entry.majorVersion,
                            source = entry.source,
                        )
                    }.getOrNull()
                }
                .filter { it.path.exists() && it.majorVersion in SUPPORTED_MAJORS }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    fun invalidateCache() {
        // The delete result is ignored, so a missing cache file is not an error.
        cacheFile.toFile().delete()
    }

    internal fun saveDiskCache(installations: List<JavaInstallation>) {
        // Creates the cache directory on first save; Files.createDirectories throws on IO failure.
        cacheFile.parent?.let { Files.createDirectories(it) }
        val payload = JavaDiscoveryCacheFile(
            entries = installations.map {
                CachedJavaEntry(
                    path = it.path.toString(),
                    version = it.version,
                    majorVersion = it.majorVersion,
                    source = it.source,
                )
            },
            savedAtMs = System.currentTimeMillis(),
        )
        SafeFileStore.writeText(cacheFile, json.encodeToString(JavaDiscoveryCacheFile.serializer(), payload), false)
    }

    fun javaExecutable(javaHome: Path): Path? {
        // Falls back to the raw path when normalization fails, for example for a path that does
        // not exist.
        val candidate = normalizeJavaHome(javaHome) ?: javaHome
        return resolveJavaBin(candidate)
    }

    /**
     * Prefers bin/java.exe on Windows or bin/java elsewhere. It returns the path itself when that
     * path is named java or java.exe, and that returned path may not exist.
     */
    private fun resolveJavaBin(javaHome: Path): Path? {
        val exe = when {
            isWindows() -> javaHome.resolve("bin").resolve("java.exe")
            else -> javaHome.resolve("bin").resolve("java")
        }
        if (exe.isRegularFile()) return exe
        if (javaHome.name == "java" || javaHome.name == "java.exe") {
            return javaHome
        }
        return null
    }

    fun parseMajorVersion(output: String): Int? {
        // The optional "1." handles the legacy numbering: version "1.8.0_392" gives 8 and version
        // "17.0.9" gives 17. Only the first match in the output counts.
        val match = Regex("""version "(?:1\.)?(\d+)""").find(output) ?: return null
        return match.groupValues[1].toIntOrNull()
    }

    /** Queries JavaHome values under a registry key and its subkeys. */
    private fun readRegistryJavaHomes(key: String): List<Path> {
        return runCatching {
            // /s searches subkeys recursively, and /v JavaHome limits the output to values with
            // that name.
            val process = ProcessBuilder("reg", "query", key, "/s", "/v", "JavaHome")
                .redirectErrorStream(true)
                .start()
            if (!process.waitFor(PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                emptyList()
            } else {
                val text = process.inputStream.bufferedReader().readText()
                // Captures REG_SZ data to the end of the line. trim removes the trailing carriage
                // return from reg's CRLF output.
                Regex("""JavaHome\s+REG_SZ\s+(.+)""").findAll(text)
                    .map { Path.of(it.groupValues[1].trim()) }
                    .toList()
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Compares os.name in lowercase, so any value containing "win" counts as Windows.
     */
    private fun isWindows(): Boolean =
        System.getProperty("os.name").lowercase().contains("win")
}
