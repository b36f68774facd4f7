package dev.dorravo.launcher.system

import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import kotlin.io.path.readText

/**
 * Performs lightweight system profiling to produce a [SystemProfile] used to
 * auto-select an optimum [PresetTier].
 *
 * Memory detection uses OS-specific one-liner queries.
 */
object HardwareProfiler {

    /**
     * Builds a [SystemProfile] from the total physical RAM, queried through an
     * OS native command and rounded up to the next GiB.
     * Falls back to 4 GB when the amount cannot be determined.
     */
    fun detectProfile(): SystemProfile {
        // The first matching name wins; any other OS gives null and takes the 4 GB fallback.
        val totalRamBytes = when {
            System.getProperty("os.name").lowercase().contains("win") -> queryWindowsMemory()
            System.getProperty("os.name").lowercase().contains("linux") -> queryLinuxMemory()
            System.getProperty("os.name").lowercase().contains("mac") -> queryMacMemory()
            else -> null
        }

        // Rounds up: 17,179,869,184 bytes gives 16, one byte more gives 17. Null or non-positive
        // gives 4.
        val totalRamGb = when {
            totalRamBytes != null && totalRamBytes > 0 -> {
                // Round up to the nearest whole gigabyte.
                ((totalRamBytes + (1024L * 1024L * 1024L) - 1) / (1024L * 1024L * 1024L)).toInt()
            }
            else -> {
                // Fallback: assume 4 GB.
                4
            }
        }.coerceAtLeast(1)

        return createProfile(totalRamGb)
    }

    /**
     * Clamps ramGb to at least 1, so 0 or negative input yields MINIMAL.
     */
    fun createProfile(ramGb: Int): SystemProfile {
        val runtime = Runtime.getRuntime()
        return SystemProfile(
            totalRamGb = ramGb.coerceAtLeast(1),
            availableRamGb = (runtime.freeMemory() / (1024L * 1024 * 1024)).toInt().coerceAtLeast(1),
            cpuCores = Runtime.getRuntime().availableProcessors().coerceAtLeast(1),
            os = System.getProperty("os.name") ?: "unknown",
            arch = System.getProperty("os.arch") ?: "unknown",
            detectedTier = tierForMemory(ramGb.coerceAtLeast(1)),
        )
    }

    // ── OS-specific memory queries ──────────────────────────────────────────────

    /** Windows: `(Get-CimInstance Win32_ComputerSystem).TotalPhysicalMemory` */
    private fun queryWindowsMemory(): Long? {
        // runCatching turns a missing executable or other failure into null, which takes the
        // fallback.
        return runCatching {
            val cmd = arrayOf(
                "powershell.exe", "-NoProfile", "-NonInteractive", "-Command",
                "[Console]::Write([uint64](Get-CimInstance Win32_ComputerSystem).TotalPhysicalMemory)"
            )
            // stderr is merged into the output, so error text fails toLongOrNull and returns null.
            val process = ProcessBuilder(*cmd).redirectErrorStream(true).start()
            val output = readProcessOutput(process, timeoutSeconds = 20)?.trim()
            output?.toLongOrNull()
        }.getOrNull()
    }

    /** Linux: parse `MemTotal: N kB` from `/proc/meminfo`. */
    private fun queryLinuxMemory(): Long? {
        return runCatching {
            val pattern = Regex("""MemTotal:\s+(\d+)\s+kB""")
            val path = Paths.get("/proc/meminfo")
            // meminfo reports kB. For example, 16,303,412 kB is about 15.5 GiB, which rounds up to
            // 16.
            pattern.find(path.readText())?.groupValues?.get(1)?.toLong()
                ?.times(1024L) // kB → bytes
        }.getOrNull()
    }

    /** macOS: `sysctl -n hw.memsize` returns bytes. */
    private fun queryMacMemory(): Long? {
        return runCatching {
            val cmd = arrayOf("sysctl", "-n", "hw.memsize")
            val process = ProcessBuilder(*cmd).redirectErrorStream(true).start()
            val output = readProcessOutput(process, timeoutSeconds = 5)?.trim()
            output?.toLongOrNull()
        }.getOrNull()
    }

    private fun readProcessOutput(process: Process, timeoutSeconds: Long): String? {
        // Output is read only after exit. A timeout kills the process and returns null.
        val finished = process.waitFor(timeoutSeconds, TimeUnit.SECONDS)
        if (!finished) {
            process.destroyForcibly()
            return null
        }
        return process.inputStream.bufferedReader().readText()
    }

    // ── Tier mapping ───────────────────────────────────────────────────────────

    private fun tierForMemory(ramGb: Int): PresetTier = when {
        // Bounds are inclusive: 8 gives MINIMAL, 9 gives BALANCED, 33 gives MAX.
        ramGb <= 8 -> PresetTier.MINIMAL
        ramGb <= 16 -> PresetTier.BALANCED
        ramGb <= 32 -> PresetTier.PERFORMANCE
        else -> PresetTier.MAX
    }

    /**
     * Given the user's chosen [LaunchPreset] and the hardware profile,
     * resolve which concrete [PresetTier] to use.
     */
    fun resolveTier(preset: LaunchPreset, profile: SystemProfile): PresetTier = when (preset) {
        // Only AUTO depends on hardware. Other presets map directly to a fixed tier.
        LaunchPreset.AUTO -> profile.detectedTier
        LaunchPreset.MINIMAL -> PresetTier.MINIMAL
        LaunchPreset.BALANCED -> PresetTier.BALANCED
        LaunchPreset.PERFORMANCE -> PresetTier.PERFORMANCE
        LaunchPreset.MAX -> PresetTier.MAX
    }
}
