/*
 * LaunchSettings holds the saved launch options and turns them, together with a SystemProfile,
 * into concrete heap sizes and JVM flags. The window-behavior property and its setter map the two
 * stored booleans to and from a three-way enum. effectiveRam picks heap bounds from the tier that
 * HardwareProfiler resolves, capped so that about 2 GB stays free for the system. resolvedJvmArgs
 * builds its flags from those bounds and chooses ZGC or G1. The companion helpers repeat the bound
 * arithmetic for callers that have no settings instance.
 */
package dev.dorravo.launcher.launch

import dev.dorravo.launcher.system.HardwareProfiler
import dev.dorravo.launcher.system.LaunchPreset
import dev.dorravo.launcher.system.PresetTier
import dev.dorravo.launcher.system.SystemProfile
import kotlinx.serialization.Serializable

@Serializable
data class LaunchSettings(
    val mode: LaunchMode = LaunchMode.NORMAL,
    val preset: LaunchPreset = LaunchPreset.AUTO,
    val detectedTier: PresetTier = PresetTier.BALANCED,
    val ramMinMb: Int = 512,
    val ramMaxMb: Int = 4096,
    val fullscreen: Boolean = false,
    val jvmArgs: List<String> = emptyList(),
    val gameArgs: List<String> = emptyList(),
    val env: Map<String, String> = emptyMap(),
    val customJvmEdited: Boolean = false,
    val keepLauncherOpen: Boolean = true,
    val autoCloseOnExit: Boolean = false,
    val backgroundPrewarm: Boolean = true
) {
    val windowBehavior: LauncherWindowBehavior
        get() = when {
            // A false keepLauncherOpen wins, so a stored autoCloseOnExit of true is ignored in
            // that case.
            !keepLauncherOpen -> LauncherWindowBehavior.CLOSE_ON_LAUNCH
            autoCloseOnExit -> LauncherWindowBehavior.CLOSE_ON_EXIT
            else -> LauncherWindowBehavior.KEEP_OPEN
        }

    /**
     * Both flags are set on each branch, so the result always reads back as the requested
     * behavior.
     */
    fun withWindowBehavior(behavior: LauncherWindowBehavior): LaunchSettings = when (behavior) {
        LauncherWindowBehavior.KEEP_OPEN -> copy(keepLauncherOpen = true, autoCloseOnExit = false)
        LauncherWindowBehavior.CLOSE_ON_LAUNCH -> copy(keepLauncherOpen = false, autoCloseOnExit = false)
        LauncherWindowBehavior.CLOSE_ON_EXIT -> copy(keepLauncherOpen = true, autoCloseOnExit = true)
    }

    fun effectiveRam(profile: SystemProfile): Pair<Int, Int> {
        // Very low-memory machines on the automatic preset get a small fixed heap
        if (mode == LaunchMode.NORMAL && preset == LaunchPreset.AUTO && profile.totalRamGb <= 2) {
            return 256 to 1024
        }
        val tier = HardwareProfiler.resolveTier(preset, profile)
        // For example, 8 GB gives (8-2)*1024 = 6144 MB, while 3 GB gives 1024 MB, which is raised
        // to the 2048 floor.
        val maxCap = ((profile.totalRamGb - 2) * 1024).coerceAtLeast(2048)
        val autoMax = when (tier) {
            PresetTier.MINIMAL -> 2048
            PresetTier.BALANCED -> 4096
            PresetTier.PERFORMANCE -> 6144
            PresetTier.MAX -> 12288
        }.coerceAtMost(maxCap)
        val autoMin = when (tier) {
            PresetTier.MINIMAL -> 512
            PresetTier.BALANCED -> 1024
            PresetTier.PERFORMANCE -> 2048
            PresetTier.MAX -> 4096
        }
        val minRam = when {
            mode == LaunchMode.NORMAL && preset == LaunchPreset.AUTO -> autoMin
            else -> ramMinMb
        }
        // Manual settings clamp the user maximum into 512..autoMax. autoMax is never below 2048,
        // so coerceIn cannot get an empty range.
        val maxRam = when {
            mode == LaunchMode.NORMAL && preset == LaunchPreset.AUTO -> autoMax
            else -> ramMaxMb.coerceIn(512, autoMax)
        }
        // The minimum never exceeds the maximum. A ramMinMb of 8192 with a maximum of 4096 yields
        // 4096 to 4096.
        return minRam.coerceAtMost(maxRam) to maxRam
    }

    fun resolvedJvmArgs(profile: SystemProfile, javaMajor: Int? = null): List<String> {
        // Hand-edited, non-empty arguments skip all tuning, including heap sizing.
        if (customJvmEdited && jvmArgs.isNotEmpty()) return jvmArgs
        val (min, max) = effectiveRam(profile)
        val tier = HardwareProfiler.resolveTier(preset, profile)
        // Higher tiers start with the whole heap committed
        val equalizeMem = tier == PresetTier.PERFORMANCE || tier == PresetTier.MAX
        val tuned = buildList {
            add("-Xms${if (equalizeMem) max else min}M")
            add("-Xmx${max}M")
            // A null javaMajor skips the version check, so only the hardware decides.
            if (LaunchSettings.canUseZgc(profile, javaMajor)) {
                add("-XX:+UseZGC")
            } else {
                addAll(listOf(
                    "-XX:+UseG1GC",
                    "-XX:+ParallelRefProcEnabled",
                    "-XX:MaxGCPauseMillis=50",
                    "-XX:+UnlockExperimentalVMOptions",
                    "-XX:G1NewSizePercent=20",
                    "-XX:G1ReservePercent=20",
                    "-XX:G1HeapRegionSize=16M",
                    "-XX:+UseStringDeduplication"
                ))
            }
        }
        // User -Xms and -Xmx flags are dropped so that only the computed heap sizes appear. The
        // user's other flags follow the tuned ones.
        val userHeap = jvmArgs.filter { !it.startsWith("-Xms") && !it.startsWith("-Xmx") }
        return tuned + userHeap
    }

    companion object {
        /**
         * ZGC needs Java 21 or newer when the version is known, plus at least 8 cores and 6 GB of
         * RAM.
         */
        fun canUseZgc(profile: SystemProfile, javaMajor: Int?): Boolean {
            if (javaMajor != null && javaMajor < 21) return false
            return profile.cpuCores >= 8 && profile.totalRamGb >= 6
        }

        /**
         * Same bounds as the automatic path of effectiveRam, but with no mode check and with the
         * minimum clamped to the maximum.
         */
        fun ramBoundsFor(preset: LaunchPreset, profile: SystemProfile): Pair<Int, Int> {
            if (preset == LaunchPreset.AUTO && profile.totalRamGb <= 2) {
                return 256 to 1024
            }
            val tier = HardwareProfiler.resolveTier(preset, profile)
            val maxCap = ((profile.totalRamGb - 2) * 1024).coerceAtLeast(2048)
            val maxRam = when (tier) {
                PresetTier.MINIMAL -> 2048
                PresetTier.BALANCED -> 4096
                PresetTier.PERFORMANCE -> 6144
                PresetTier.MAX -> 12288
            }.coerceAtMost(maxCap)
            val minRam = when (tier) {
                PresetTier.MINIMAL -> 512
                PresetTier.BALANCED -> 1024
                PresetTier.PERFORMANCE -> 2048
                PresetTier.MAX -> 4096
            }.coerceAtMost(maxRam)
            return minRam to maxRam
        }

        fun recommendedHeapMb(profile: SystemProfile): Int {
            if (profile.totalRamGb <= 2) return 1024
            // For example, 16 GB gives 14336 MB, clamped to 12288 MB, and 3 GB gives 1024 MB,
            // raised to 2048 MB.
            return ((profile.totalRamGb - 2) * 1024).coerceIn(2048, 12288)
        }
    }
}
