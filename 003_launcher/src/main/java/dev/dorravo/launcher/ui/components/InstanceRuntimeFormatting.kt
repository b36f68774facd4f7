/*
 * Builds the one-line runtime summary shown for an instance, and filters Minecraft version lists
 * by snapshot kind. The summary with an update notice reuses the plain summary and adds text after
 * it. The pinning filter runs the plain filter first and then adds the selected version at the
 * front.
 */
package dev.dorravo.launcher.ui.components

import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.loader.LoaderType
import dev.dorravo.launcher.ui.i18n.AppStrings

fun formatInstanceRuntimeLine(instance: LauncherInstance): String =
    buildString {
        append("MC ${instance.mcVersion}")
        val loader = instance.resolvedLoaderType()
        // The loader part appears only for non-vanilla loaders that also have a loaderVersion. A
        // missing pack version just drops its segment.
        if (loader != LoaderType.VANILLA) {
            instance.loaderVersion?.let { append(" · ${loader.displayName()} $it") }
        }
        instance.installedPackVersion?.let { append(" · v$it") }
    }

fun formatInstanceRuntimeLine(
    instance: LauncherInstance,
    strings: AppStrings,
    packUpdateAvailable: Boolean,
): String =
    buildString {
        append(formatInstanceRuntimeLine(instance))
        if (packUpdateAvailable) {
            append(" · ")
            append(strings.packUpdateAvailable)
        }
    }

/** Named / non-weekly Mojang snapshots (e.g. 26.2-snapshot-2, 1.21.4-rc1). */
fun isNamedSnapshotMcVersion(id: String): Boolean {
    // Lowercasing first makes these substring checks case-insensitive, so "1.21.4-RC1" matches
    // "-rc".
    val lower = id.lowercase()
    return lower.contains("snapshot") ||
        lower.contains("-pre") ||
        lower.contains("-rc") ||
        lower.contains("experimental")
}

/** Weekly automated builds like 24w10a, 23w45b. */
fun isWeeklySnapshotMcVersion(id: String): Boolean =
    Regex("""\d+w\d+[a-z]?""", RegexOption.IGNORE_CASE).matches(id)

fun filterMcVersions(
    all: List<String>,
    showNamedSnapshots: Boolean,
    showWeeklySnapshots: Boolean,
): List<String> =
    all.filter { v ->
        when {
            // Each flag hides only its own kind, and a version is dropped if either check rejects
            // it.
            !showNamedSnapshots && isNamedSnapshotMcVersion(v) -> false
            !showWeeklySnapshots && isWeeklySnapshotMcVersion(v) -> false
            else -> true
        }
    }

/** Keep a currently selected version visible even when snapshot toggles would hide it. */
fun filterMcVersionsIncluding(
    all: List<String>,
    showNamedSnapshots: Boolean,
    showWeeklySnapshots: Boolean,
    includeVersion: String?,
): List<String> {
    val filtered = filterMcVersions(all, showNamedSnapshots, showWeeklySnapshots)
    // The pin is added only if it is non-blank and missing from the filtered list, so it is never
    // duplicated. It goes first even if it is absent from all.
    val pin = includeVersion?.takeIf { it.isNotBlank() && it !in filtered }
    return if (pin != null) listOf(pin) + filtered else filtered
}
