/*
 * Renders the Java part of the settings screen: two folder rows, one for the Java install folder
 * and one for the Minecraft meta folder, then one row per Java major version. Statuses live in
 * Compose state and are re-read from the service after each change. A one-time effect fills the
 * list step by step from phased discovery. Downloads run in the composition's coroutine scope
 * through ManagedJavaDownload, which gets the raw state holders. JavaMajorRow chooses one of four
 * layouts from each status.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.platform.UrlOpener
import dev.dorravo.launcher.java.JavaDiscoverySource
import dev.dorravo.launcher.java.JavaMajorStatus
import dev.dorravo.launcher.ui.components.GhostButton
import dev.dorravo.launcher.ui.components.SettingsGroupDivider
import dev.dorravo.launcher.ui.components.SettingsPathRow
import dev.dorravo.launcher.ui.i18n.AppStrings
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.hfMuted
import java.nio.file.Paths
import kotlinx.coroutines.launch

@Composable
internal fun SettingsJavaVersionsSection(
    service: LauncherService,
    strings: AppStrings,
    javaInstallPath: String,
    defaultJavaInstallPath: String,
    onPickJavaInstallPath: (String) -> Unit,
    onBrowseJavaInstallPath: () -> Unit,
    minecraftMetaPath: String,
    defaultMinecraftMetaPath: String,
    onPickMinecraftMetaPath: (String) -> Unit,
    onBrowseMinecraftMetaPath: () -> Unit,
) {
    // The MutableState holder is kept as well as the delegate because ManagedJavaDownload takes
    // the holder itself; the delegate serves reads and writes inside this composable.
    val statusesState = remember { mutableStateOf(emptyList<JavaMajorStatus>()) }
    var statuses by statusesState
    // Null means no major is selected. A row is marked selected when this equals its major. This
    // composable never writes the value; only the holder passed to ManagedJavaDownload can change
    // it.
    val selectedMajorState = remember { mutableStateOf<Int?>(null) }
    val selectedMajor by selectedMajorState
    val scope = rememberCoroutineScope()

    // Called after a successful browse or a remove. It writes through the delegate, and otherwise
    // repeats the steps of the top-level refresh below.
    fun refresh() {
        statuses = service.listJavaMajorStatuses()
        service.refreshJavaDiscoveryCache()
    }

    // Keyed on Unit, so it runs once when the section enters composition and is cancelled if the
    // section leaves. The cache refresh comes before discovery starts.
    LaunchedEffect(Unit) {
        service.refreshJavaDiscoveryCache()
        // Each discovery phase updates the list with the installations found so far.
        val installs = service.discoverJavaPhased { partial ->
            statuses = service.listJavaMajorStatuses(partial)
        }
        // Assigns the full returned list at the end, so the section shows the complete result even
        // if no phase callback fired.
        statuses = service.listJavaMajorStatuses(installs)
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // When the stored path equals the default, an empty value is passed and the default goes
        // separately as defaultHint. The ?.let skips the pick callback when pick returns null.
        SettingsPathRow(
            title = strings.settingsJavaInstallPath,
            value = if (javaInstallPath == defaultJavaInstallPath) "" else javaInstallPath,
            defaultHint = defaultJavaInstallPath,
            onPickText = { UrlOpener.pick("Папка для установки Java")?.let(onPickJavaInstallPath) },
            onPickDialog = onBrowseJavaInstallPath,
        )
        SettingsGroupDivider()
        SettingsPathRow(
            title = strings.settingsMinecraftMeta,
            value = if (minecraftMetaPath == defaultMinecraftMetaPath) "" else minecraftMetaPath,
            defaultHint = defaultMinecraftMetaPath,
            onPickText = { UrlOpener.pick("Папка Minecraft meta")?.let(onPickMinecraftMetaPath) },
            onPickDialog = onBrowseMinecraftMetaPath,
        )
        SettingsGroupDivider()
        // Dividers go only between version rows, because the divider above already separates the
        // first row from the meta path row.
        statuses.forEachIndexed { index, status ->
            if (index > 0) SettingsGroupDivider()
            // Status rows appear only after the discovery effect has assigned statuses; before
            // that the list is empty.
            JavaMajorRow(
                status = status,
                strings = strings,
                isSelected = selectedMajor == status.major,
                onBrowse = {
                    UrlOpener.pick(strings.pickDirectoryJavaHome)?.let { path ->
                        runCatching { service.useExistingJava(Paths.get(path), status.major) }
                            .onSuccess { refresh() }
                            .onFailure { service.reportError("Java ${status.major}", it) }
                    }
                },
                onDownload = {
                    scope.launch(
                        block = ManagedJavaDownload(
                            status, selectedMajorState, service, statusesState,
                        ),
                    )
                },
                onRemove = {
                    service.setJavaPathOverride(status.major, null)
                    refresh()
                },
            )
        }
    }
}

// Re-reads the Java statuses after an install and refreshes the discovery cache.
internal fun refresh(service: LauncherService, statuses: MutableState<List<JavaMajorStatus>>) {
    // Writes through the holder's value rather than a delegate, so code holding only the
    // MutableState can call it.
    statuses.value = service.listJavaMajorStatuses()
    service.refreshJavaDiscoveryCache()
}

/**
 * Shows one major version: a header with the version label and an optional required tag, then a
 * body chosen by the when below.
 */
@Composable
private fun JavaMajorRow(
    status: JavaMajorStatus,
    strings: AppStrings,
    isSelected: Boolean,
    onBrowse: () -> Unit,
    onDownload: () -> Unit,
    onRemove: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = strings.settingsJavaVersionLabel(status.major),
                color = HfColors.text,
                style = MaterialTheme.typography.labelLarge,
            )
            if (status.isRequiredByInstances) {
                Text(
                    text = strings.settingsJavaVersionRequired,
                    color = HfColors.gold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        val resolved = status.resolved
        // Branch order decides the layout. A resolved install wins even when no instance needs it.
        // An unused version never offers a download. The download button appears only for a
        // required, unresolved major with a package. For example, major 8 that is unresolved and
        // not required shows "not used" with a browse button.
        when {
            resolved != null -> {
                Text(
                    text = strings.settingsJavaVersionFound(status.major, JavaDiscoverySource.labelFor(resolved.source)),
                    color = HfColors.mint,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    text = resolved.path.toString(),
                    color = hfMuted(),
                    style = MaterialTheme.typography.labelSmall,
                )
                GhostButton(strings.settingsJavaVersionBrowse(status.major), onBrowse)
                // Only an override set by the user can be removed; installs from other discovery
                // sources keep just the browse button.
                if (resolved.source == "configured") {
                    GhostButton("✕", onRemove)
                }
            }
            !status.isRequiredByInstances -> {
                Text(
                    text = strings.settingsJavaVersionNotUsed(status.major),
                    color = hfMuted(),
                    style = MaterialTheme.typography.bodySmall,
                )
                GhostButton(strings.settingsJavaVersionBrowse(status.major), onBrowse)
            }
            !status.hasDownloadPackage -> {
                Text(
                    text = strings.settingsJavaVersionManualOnly(status.major),
                    color = HfColors.gold,
                    style = MaterialTheme.typography.bodySmall,
                )
                GhostButton(strings.settingsJavaVersionBrowse(status.major), onBrowse)
            }
            else -> {
                Text(
                    text = strings.settingsJavaVersionMissing(status.major),
                    color = HfColors.gold,
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // While this major is the selected one, both buttons are disabled and the
                    // download button is shown as active, which blocks a second download or a
                    // browse during it.
                    GhostButton(
                        label = strings.settingsJavaVersionDownload(status.major),
                        onClick = onDownload,
                        enabled = !isSelected,
                        active = isSelected,
                    )
                    GhostButton(
                        label = strings.settingsJavaVersionBrowse(status.major),
                        onClick = onBrowse,
                        enabled = !isSelected,
                    )
                }
            }
        }
    }
}
