/*
 * Resolves a SystemProfile in three steps: a fresh in-memory entry, then a disk record for the
 * same machine, then a full hardware probe. The disk record keeps only total RAM plus a machine
 * stamp, so a disk hit rebuilds the profile through HardwareProfiler.createProfile. A disk hit
 * also starts a background probe whose result replaces the rebuilt profile. All paths share the
 * cachedEntry reference, which the refresh thread may overwrite at any time.
 */
package dev.dorravo.launcher.system

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.storage.SafeFileStore
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.path.readText
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Caches [SystemProfile] in memory and on disk to avoid repeated hardware probing.
 *
 * - In-process cache with 10-minute TTL
 * - Disk cache persisted to [LauncherPaths.configFile] sibling (`system-profile.json`)
 * - Invalidated when machine identity (cores, OS, hostname) changes
 * - Background refresh after a profile is taken from the disk cache
 */
object SystemProfileCache {

    /**
     * fetchedAtMs is compared with TTL_MS to decide whether the memory entry is still fresh.
     */
    private data class Entry(val profile: SystemProfile, val fetchedAtMs: Long)

    private data class MachineStamp(val cores: Int, val os: String, val host: String)

    /**
     * Available RAM and tier are not stored; they are recomputed when the profile is loaded.
     */
    @Serializable
    private data class DiskProfile(
        val totalRamGb: Int,
        val cores: Int,
        val os: String,
        val host: String,
    )

    private val json = Json {
        /**
         * Lets files that carry extra fields still decode instead of falling through to a probe.
         */
        ignoreUnknownKeys = true
    }

    private val cachedEntry = AtomicReference<Entry?>(null)
    /**
     * Never reset, so at most one background refresh starts per process.
     */
    private val refreshScheduled = AtomicBoolean(false)

    /**
     * Returns the effective SystemProfile using the cache when valid.
     */
    fun resolveProfile(): SystemProfile {
        val now = System.currentTimeMillis()
        val mem = cachedEntry.get()
        // Example: fetched at 0, a call at 599,999 ms returns the memory entry; a call at 600,000
        // ms goes on to disk.
        if (mem != null && now - mem.fetchedAtMs < TTL_MS) {
            return mem.profile
        }

        val disk = readDiskProfile()
        if (disk != null && disk.matchesCurrentMachine()) {
            val fromDisk = HardwareProfiler.createProfile(disk.totalRamGb)
            // Stamped with the current time, so a disk-derived profile counts as fresh for a full
            // TTL.
            cachedEntry.set(Entry(fromDisk, now))
            scheduleBackgroundRefreshIfNeeded()
            return fromDisk
        }

        // Reached when the file is missing, unreadable or written on a different machine.
        return detectAndStore()
    }

    /**
     * Returns the profile held in memory, or null if none has been cached yet.
     */
    fun cachedProfile(): SystemProfile? =
        cachedEntry.get()?.profile

    private fun detectAndStore(): SystemProfile {
        val profile = profileProvider?.invoke() ?: HardwareProfiler.detectProfile()
        // Memory is set before the disk write, so a failed write (swallowed by runCatching) still
        // leaves the profile cached.
        cachedEntry.set(Entry(profile, System.currentTimeMillis()))
        runCatching {
            val stamp = currentMachineStamp()
            val disk = DiskProfile(
                totalRamGb = profile.totalRamGb,
                cores = stamp.cores,
                os = stamp.os,
                host = stamp.host,
            )
            val path = profileFile()
            SafeFileStore.writeText(path, json.encodeToString(disk), false)
        }
        return profile
    }

    private fun currentMachineStamp(): MachineStamp =
        MachineStamp(
            cores = Runtime.getRuntime().availableProcessors().coerceAtLeast(1),
            os = System.getProperty("os.name") ?: "unknown",
            host = resolveHostname(),
        )

    private fun resolveHostname(): String {
        // A blank variable falls through to /etc/hostname.
        val fromEnv = System.getenv("COMPUTERNAME") ?: System.getenv("HOSTNAME")
        if (!fromEnv.isNullOrBlank()) return fromEnv.trim()
        val path = Path.of("/etc/hostname")
        if (Files.exists(path)) {
            val fromFile = runCatching { path.readText().trim() }.getOrDefault("")
            if (fromFile.isNotEmpty()) return fromFile
        }
        return ""
    }

    private fun profileFile(): Path {
        val configFile = LauncherPaths.configFile
        return configFile.resolveSibling("system-profile.json")
    }

    private fun readDiskProfile(): DiskProfile? =
        runCatching {
            val path = profileFile()
            // This return leaves readDiskProfile itself; parse errors also yield null through
            // getOrNull.
            if (!Files.exists(path)) return null
            json.decodeFromString<DiskProfile>(path.readText())
        }.getOrNull()

    private fun DiskProfile.matchesCurrentMachine(): Boolean {
        val stamp = currentMachineStamp()
        // All three must match; a change in RAM alone does not invalidate the record.
        return cores == stamp.cores && os == stamp.os && host == stamp.host
    }

    private fun scheduleBackgroundRefreshIfNeeded() {
        // compareAndSet lets only the first caller start the thread.
        if (!refreshEnabled || !refreshScheduled.compareAndSet(false, true)) return
        Thread(
            {
                runCatching { detectAndStore() }
            },
            "hf-system-profile",
        ).apply {
            // Daemon thread, so a pending refresh does not keep the JVM running.
            isDaemon = true
        }.start()
    }

    /**
     * 10 minutes, i.e. 600,000 ms.
     */
    private const val TTL_MS = 10 * 60 * 1000L

    @Volatile
    private var refreshEnabled: Boolean = true

    private var profileProvider: (() -> SystemProfile)? = null
}
