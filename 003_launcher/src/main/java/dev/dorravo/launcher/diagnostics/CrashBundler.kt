/*
 * Collects one crashed game session's logs and reports into a zip file with a compact JSON sidecar
 * beside it. createBundle reads log tails and report heads into an ordered map of entry names to
 * text. It derives a one-line summary, builds a manifest of host and mod details, and trims each
 * entry by line count. It then scrubs secrets from each entry as it writes the zip, writes the
 * sidecar and prunes old bundles. The read helpers return null or an empty list on failure, so one
 * unreadable file does not stop the bundle.
 */
package dev.dorravo.launcher.diagnostics

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.logging.FileLogger
import dev.dorravo.launcher.system.HardwareProfiler
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.outputStream
import kotlinx.serialization.json.Json

/**
 * Assembles crash bundles: the newest game logs, the latest crash report or hs_err_pid file and a
 * diagnostic manifest, zipped into one file. Tokens and JWTs are scrubbed from every text entry; a sidecar
 * .meta.json holds the bundle's metadata.
 */
object CrashBundler {
    /**
     * These names must match the entry keys used in createBundle, because only listed entries get
     * the 2500-line trim.
     */
    private val logFileNames = listOf("latest.log", "debug.log", "launcher-game.log", "launcher.log")
    private val reportFileNames = listOf("crash-report.txt", "hs_err.log")

    /**
     * Used for the manifest only; the sidecar at the end uses the default Json, so it is written
     * compact.
     */
    private val json = Json {
        prettyPrint = true
        encodeDefaults = true
    }

    // Matches a line naming an exception or error class.
    private val exceptionLinePattern = Regex("""(?:[\w.$]+(?:Exception|Error))(?::|\s|$)""")

    /**
     * createBundle applies these by index with a different replacement for each. Reordering the
     * list breaks redaction. Index 0 turns "accessToken=abcdefgh12" into "accessToken=<redacted>",
     * but values under 8 characters are not matched.
     */
    private val redactionPatterns = listOf(
        // key=value / key: value pairs carrying credentials.
        Regex("""(?i)(accessToken|clientToken|--session|session_?id)([=:\s]+)(\S{8,})"""),
        Regex("""(?i)(Bearer\s+)(\S+)"""),
        // Raw JWTs anywhere.
        Regex("""eyJ[\w-]{8,}\.[\w-]{8,}\.[\w-]{8,}"""),
    )

    fun crashBundleDir(): Path = LauncherPaths.dataDir.resolve("crash-bundles")

    fun pendingBundleDir(): Path = crashBundleDir().resolve("pending")

    /**
     * Public bundles always land in pending/, which pruning treats as a separate set of five.
     */
    fun createBundle(request: Request): Bundle = createBundle(request, pendingBundleDir())

    /**
     * Builds a bundle from one crashed session. Missing or unreadable source files are skipped; the manifest
     * is always written.
     */
    private fun createBundle(request: Request, outputDir: Path): Bundle {
        // Unlike the read helpers, a failure here propagates to the caller.
        Files.createDirectories(outputDir)
        val gameDir = request.gameDir
        // Files last modified more than 5000 ms before the session started are ignored, so a
        // report left from an earlier run is not attached.
        val recencyFloor = request.startedAt - 5000

        // Insertion order becomes the zip entry order and the order of the manifest's files map.
        val entries = LinkedHashMap<String, String>()

        // Keeps at most the last 10485760 bytes; a null path or an unreadable file adds no entry.
        fun addTail(entryName: String, path: Path?) {
            path?.let { readTail(it, 10485760L)?.let { t -> entries[entryName] = t } }
        }
        addTail("latest.log", gameDir.resolve("logs").resolve("latest.log"))
        addTail("debug.log", gameDir.resolve("logs").resolve("debug.log"))

        findLatestFile(gameDir.resolve("crash-reports"), recencyFloor) { it.startsWith("crash-") && it.endsWith(".txt") }
            ?.let { readHead(it)?.let { t -> entries["crash-report.txt"] = t } }
        findLatestFile(gameDir, recencyFloor) { it.startsWith("hs_err_pid") && it.endsWith(".log") }
            ?.let { readHead(it)?.let { t -> entries["hs_err.log"] = t } }

        addTail("launcher-game.log", request.gameCaptureLog)
        // Uses today's local date, so a session that began before midnight reads only the new
        // day's launcher log.
        addTail("launcher.log", LauncherPaths.logsDir.resolve("launcher-${LocalDate.now()}.log"))

        val crashReport = entries["crash-report.txt"]
        val hsErr = entries["hs_err.log"]
        // The game's own latest.log is preferred over the launcher's captured copy.
        val latestLog = entries["latest.log"] ?: entries["launcher-game.log"]

        // The first source that yields text wins. Example: a crash report holding "Description:
        // Ticking entity", a blank line and then "java.lang.NullPointerException: x" gives
        // "Description: Ticking entity java.lang.NullPointerException: x". Each result is cut to
        // 500 characters, and the result is empty when no source matches.
        val primarySummary = when {
            crashReport != null -> crashReport.lineSequence()
                .firstOrNull { it.startsWith("Description:") }
                ?.let { desc ->
                    val detail = crashReport.lineSequence().dropWhile { l -> !l.startsWith("Description:") }
                        .drop(1).firstOrNull { it.isNotBlank() }.orEmpty()
                    "$desc ${detail.trim()}".trim().take(500)
                }
            else -> null
        } ?: hsErr?.let { h ->
            h.lineSequence()
                .firstOrNull { it.startsWith("# Problematic frame") || it.contains("EXCEPTION_") || it.contains("SIGSEGV") }
                ?.let { "JVM crash: ${it.trim('#', ' ')}".take(500) }
        } ?: latestLog?.let { log ->
            log.lines().asReversed().firstOrNull { exceptionLinePattern.containsMatchIn(it) }?.trim()?.take(500)
        }.orEmpty()

        // The same meta object goes into the manifest and the sidecar.
        val meta = CrashBundleMeta(
            launcherVersion = "3.7.0",
            instanceId = request.instanceId,
            instanceName = request.instanceName,
            exitCode = request.exitCode,
            summary = primarySummary,
            startedAt = request.startedAt,
            crashedAt = request.crashedAt,
        )

        // files records character counts taken before trimming and redaction, not byte sizes;
        // system is null when profiling throws.
        val manifest = CrashManifest(
            meta = meta,
            os = "${System.getProperty("os.name")} ${System.getProperty("os.version")} ${System.getProperty("os.arch")}",
            launcherJava = "${System.getProperty("java.vendor")} ${System.getProperty("java.version")}",
            cpuCores = Runtime.getRuntime().availableProcessors(),
            system = runCatching { HardwareProfiler.detectProfile().toString() }.getOrNull(),
            command = request.redactedCommand,
            mods = listFilesWithSizes(gameDir.resolve("mods")).take(250),
            files = entries.mapValues { it.value.length },
        )

        // Logs keep their last lines, reports their first lines.
        for (name in logFileNames) {
            // Runs after the manifest is built, so its sizes still describe the untrimmed text.
            entries[name]?.let { entries[name] = it.lines().takeLast(2500).joinToString("\n") }
        }
        for (name in reportFileNames) {
            entries[name]?.let { entries[name] = it.lines().take(2500).joinToString("\n") }
        }
        // Added last, so the manifest is the final zip entry, and it passes through the same
        // redaction.
        entries["manifest.json"] = json.encodeToString(CrashManifest.serializer(), manifest)

        val stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(
            LocalDateTime.now(),
        )
        // Example: the id "My Pack!" becomes "My-Pack-", capped at 40 characters.
        val safeId = request.instanceId.replace(Regex("[^A-Za-z0-9_-]+"), "-").take(40)
        val zipPath = outputDir.resolve("crash-$safeId-$stamp.zip")

        ZipOutputStream(zipPath.outputStream().buffered()).use { zos ->
            for ((name, raw) in entries) {
                zos.putNextEntry(ZipEntry(name))
                var text = raw
                // Secrets under 8 characters are skipped so that short strings do not blank out
                // unrelated text.
                for (secret in request.secrets) {
                    if (secret.length >= 8) text = text.replace(secret, "<redacted>")
                }
                text = redactionPatterns[0].replace(text) { match ->
                    "${match.groupValues[1]}${match.groupValues[2]}<redacted>"
                }
                text = redactionPatterns[1].replace(text) { match -> "${match.groupValues[1]}<redacted>" }
                // Runs last, on text already scrubbed by the two earlier patterns.
                text = redactionPatterns[2].replace(text, "<redacted-jwt>")
                zos.write(text.toByteArray(Charsets.UTF_8))
                zos.closeEntry()
            }
        }

        // Written only after the zip stream is closed.
        Files.writeString(metaFileFor(zipPath), Json.encodeToString(CrashBundleMeta.serializer(), meta))
        // The Result is ignored; failures are already logged inside.
        pruneOldBundles()
        return Bundle(zip = zipPath, meta = meta)
    }

    /** Prunes the bundle directory and its pending/ subdirectory down to five bundles each, sidecars included. */
    fun pruneOldBundles(): Result<Unit> = runCatching {
        for (dir in listOf(crashBundleDir(), pendingBundleDir())) {
            if (!Files.exists(dir)) continue
            // Only zips are counted. Everything after the first five in LastModifiedComparator
            // order is deleted together with its sidecar.
            val bundles = dir.listDirectoryEntries("*.zip").sortedWith(LastModifiedComparator())
            for (old in bundles.drop(5)) {
                Files.deleteIfExists(old)
                Files.deleteIfExists(metaFileFor(old))
            }
        }
    }.onFailure { FileLogger.warn("Crash bundle prune failed", it) }

    /** Reads up to [maxBytes] from the END of the file, prefixing a truncation marker when bytes were skipped. */
    fun readTail(path: Path, maxBytes: Long): String? {
        if (!Files.isRegularFile(path)) return null
        return runCatching {
            RandomAccessFile(path.toFile(), "r").use { raf ->
                val length = raf.length()
                // Example: for a 12 MiB file and a 10 MiB limit, start is 2097152 and the last
                // 10485760 bytes are read.
                val start = (length - maxBytes).coerceAtLeast(0)
                raf.seek(start)
                val buf = ByteArray((length - start).toInt())
                raf.readFully(buf)
                val text = String(buf, Charsets.UTF_8)
                // Dropping up to the first newline removes the partial first line. The marker's
                // count excludes that dropped fragment, and text with no newline is kept whole.
                if (start > 0) "[… truncated $start bytes …]\n${text.substringAfter('\n')}" else text
            }
        }.getOrNull()
    }

    private fun readHead(path: Path): String? {
        if (!Files.isRegularFile(path)) return null
        return runCatching {
            RandomAccessFile(path.toFile(), "r").use { raf ->
                val fullLength = raf.length()
                // Reads at most 10485760 bytes from the start of the file.
                val length = fullLength.coerceAtMost(10485760L)
                val buf = ByteArray(length.toInt())
                // An empty file yields an empty string.
                if (length > 0) raf.readFully(buf)
                val s = String(buf, Charsets.UTF_8)
                // When the file was cut, the trailing partial line is dropped; unlike readTail, no
                // marker is added.
                if (fullLength > 10485760L) s.substringBeforeLast('\n') else s
            }
        }.getOrNull()
    }

    /**
     * Returns the newest regular file whose name passes the filter and whose timestamp is at least
     * minMillis; any I/O error gives null.
     */
    private fun findLatestFile(dir: Path, minMillis: Long, nameFilter: (String) -> Boolean): Path? {
        if (!Files.exists(dir)) return null
        return runCatching {
            dir.listDirectoryEntries()
                .filter { Files.isRegularFile(it) && nameFilter(it.name) && Files.getLastModifiedTime(it).toMillis() >= minMillis }
                .maxByOrNull { Files.getLastModifiedTime(it).toMillis() }
        }.getOrNull()
    }

    /**
     * Each item reads "name (bytes)", sorted as strings; subdirectories are ignored.
     */
    private fun listFilesWithSizes(dir: Path): List<String> {
        if (!Files.exists(dir)) return emptyList()
        return runCatching {
            dir.listDirectoryEntries()
                .filter { Files.isRegularFile(it) }
                .map { "${it.name} (${Files.size(it)})" }
                .sorted()
        }.getOrDefault(emptyList())
    }

    /**
     * Example: "crash-x-stamp.zip" maps to "crash-x-stamp.meta.json" in the same directory.
     */
    fun metaFileFor(zipPath: Path): Path = zipPath.resolveSibling(zipPath.name.removeSuffix(".zip") + ".meta.json")

    /**
     * startedAt is compared with file timestamps in epoch milliseconds, so it must use that unit.
     */
    data class Request(
        val gameDir: Path,
        val instanceId: String,
        val instanceName: String,
        val exitCode: Int,
        val startedAt: Long,
        val crashedAt: Long,
        val gameCaptureLog: Path?,
        val redactedCommand: List<String>,
        /** Raw secret strings scrubbed from every entry before it is zipped. */
        val secrets: List<String>,
    )

    data class Bundle(val zip: Path, val meta: CrashBundleMeta)
}
