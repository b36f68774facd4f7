/*
 * Composable settings page that reads the service's config as state and keeps editable drafts of
 * its parts. The drafts are seeded once, on first composition. It shows one of two views chosen by
 * selectedTab: an accessibility group with a button that switches views, or storage path and
 * download count fields with a save button. Saving turns the drafts into a full config copy and
 * hands it to service.saveConfig. UI drafts are passed to service.previewUi before any save.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.config.UiConfig
import dev.dorravo.launcher.ui.components.SettingsGroup
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The settings page: the composable groups, the draft state, and the helpers that
// build and save the draft configuration.
@Composable
fun SettingsScreen(
  service: LauncherService,
) {
  // Each new config value recomposes the screen, but the remember calls below have no keys, so
  // later config changes do not reset the drafts.
  val config by service.config.collectAsState()
  val updateInfo by service.updateInfo.collectAsState()
  val strings = rememberStrings(config.ui.language)
  val scope = rememberCoroutineScope()
  val originalStoragePathOne = service.defaultDownloadsAndJavaIn1
  val originalStoragePathOther = service.defaultDownloadsAndJavaIn1Other
  var launchSettings by remember { mutableStateOf(config.launchSettings) }
  // Download counts are held as Float and turned back into Int for display and saving, so 4
  // becomes 4.0f, shows as "4" and is saved as 4.
  var downloadFirst by remember { mutableStateOf(config.download.firstSide.toFloat()) }
  var downloadSecond by remember { mutableStateOf(config.download.secondSide.toFloat()) }
  var uiDraft by remember { mutableStateOf(config.ui) }
  var uiSaved by remember { mutableStateOf(config.ui) }
  var gameServerDraft by remember { mutableStateOf(config.gameServer) }
  // A null stored path falls back to the service default, so the field shows the default path and
  // not an empty value.
  var storagePathOne by remember { mutableStateOf(config.storage.downloadsAndJavaIn1 ?: originalStoragePathOne) }
  var storagePathOther by remember { mutableStateOf(config.storage.downloadsAndJavaIn1Other ?: originalStoragePathOther) }
  // Writability is checked once here and again only when path one is edited or save is clicked.
  var canWriteStorage by remember { mutableStateOf(service.canWriteStorageAt(storagePathOne)) }
  var savedVisible by remember { mutableStateOf(false) }
  var accessibilityDismissed by remember { mutableStateOf(false) }
  var selectedTab by remember { mutableStateOf(0) }

  // Storage paths equal to the defaults are stored as null.
  fun buildDraftConfig(): LauncherConfig =
    config.copy(
      launchSettings = launchSettings,
      download = config.download.copy(downloadFirst.toInt(), downloadSecond.toInt()),
      storage = config.storage.copy(
        downloadsAndJavaIn1 = if (storagePathOne != originalStoragePathOne) storagePathOne else null,
        downloadsAndJavaIn1Other = if (storagePathOther != originalStoragePathOther) storagePathOther else null,
      ),
      ui = uiDraft,
      gameServer = gameServerDraft,
    )

  // The config is saved first; uiSaved and the notice are set only after that call returns.
  fun persistSettings() {
    service.saveConfig(buildDraftConfig())
    uiSaved = uiDraft
    savedVisible = true
    // Hide the "saved" notice again after two seconds.
    scope.launch {
      delay(2000L)
      savedVisible = false
    }
  }

  // Previews the UI change without saving it.
  fun applyUiDraft(ui: UiConfig) {
    uiDraft = ui
    service.previewUi(ui)
  }

  // uiDraft must be assigned before persistSettings, because buildDraftConfig reads it.
  fun applyUiDraftAndPersist(ui: UiConfig) {
    uiDraft = ui
    service.previewUi(ui)
    persistSettings()
  }

  // Only 0 selects the first view; any other value shows the storage and download fields.
  when (selectedTab) {
    0 -> Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
      SettingsGroup(strings.accessibilityTitle) {
        if (accessibilityDismissed) {
          Text(strings.accessibilityDone)
        } else {
          Button(onClick = { accessibilityDismissed = true }) { Text(strings.accessibilityDismiss) }
        }
      }
      Button(onClick = { selectedTab = 1 }) { Text(strings.settingsDownloadsGroup) }
    }
    else -> Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
      SettingsGroup(strings.settingsJavaVersionsGroup) {
        // isError re-runs canWriteStorageAt on every recomposition, while canWriteStorage is
        // refreshed only when this field changes.
        OutlinedTextField(
          value = storagePathOne,
          onValueChange = {
            storagePathOne = it
            canWriteStorage = service.canWriteStorageAt(it)
          },
          label = { Text(strings.settingsStoragePath) },
          isError = !service.canWriteStorageAt(storagePathOne),
          modifier = Modifier.fillMaxWidth(),
        )
        // Editing this path marks the field as an error when it fails the check, but the save
        // button's state depends only on path one.
        OutlinedTextField(
          value = storagePathOther,
          onValueChange = { storagePathOther = it },
          label = { Text(strings.settingsStoragePathJavaVersions) },
          isError = !service.canWriteStorageAt(storagePathOther),
          modifier = Modifier.fillMaxWidth(),
        )
      }
      SettingsGroup(strings.settingsDownloadsGroup) {
        // Text that does not parse as an Int, such as "" or "abc", is ignored, so the field keeps
        // its last number; typing "12" stores 12f.
        OutlinedTextField(
          value = downloadFirst.toInt().toString(),
          onValueChange = { text -> text.toIntOrNull()?.let { downloadFirst = it.toFloat() } },
          label = { Text(strings.settingsCpuDownloads) },
          modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
          value = downloadSecond.toInt().toString(),
          onValueChange = { text -> text.toIntOrNull()?.let { downloadSecond = it.toFloat() } },
          label = { Text(strings.settingsOtherDownloads) },
          modifier = Modifier.fillMaxWidth(),
        )
        // Writability of path one is checked again at click time, and the save happens only if it
        // passes.
        Button(
          enabled = canWriteStorage,
          onClick = {
            canWriteStorage = service.canWriteStorageAt(storagePathOne)
            if (canWriteStorage) persistSettings()
          },
        ) { Text(strings.settingsSave) }
        // The notice stays visible until a timer started in persistSettings clears the flag.
        if (savedVisible) {
          Text(strings.settingsSaved)
        }
      }
    }
  }
}
