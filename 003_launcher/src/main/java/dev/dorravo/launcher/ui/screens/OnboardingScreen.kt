/*
 * Renders the first-run setup flow for the launcher as one composable that shows one of three
 * views: a quick-setup form, an install progress view, or a finished view with a start button.
 * Shared progress, status, busy flag and config come from flows on LauncherService collected as
 * Compose state, while folder paths, the Java detection result and the view flags live in
 * remembered local state. Two effects probe for a Java runtime matching the instance's required
 * major version. Quick start launches OnboardingGamePreparation on the screen's coroutine scope,
 * handing it the step-done and preparing state holders.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.java.JavaInstallation
import dev.dorravo.launcher.java.JavaRuntimeResolver
import dev.dorravo.launcher.platform.UrlOpener
import dev.dorravo.launcher.ui.components.GhostButton
import dev.dorravo.launcher.ui.components.GlassCard
import dev.dorravo.launcher.ui.components.GlowButton
import dev.dorravo.launcher.ui.components.HfEyebrow
import dev.dorravo.launcher.ui.components.HfLogo
import dev.dorravo.launcher.ui.components.InstallProgressPanel
import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.theme.HfColors

import java.nio.file.Paths
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * onSkipMinecraft defaults to onStart, so a caller that passes only onStart gets the same
 * behaviour from the skip button in the advanced card as from the final start button.
 */
@Composable
fun OnboardingScreen(
    service: LauncherService,
    modifier: Modifier = Modifier,
    onStart: () -> Unit,
    onSkipMinecraft: () -> Unit = onStart,
) {
    val scope = rememberCoroutineScope()
    val strings = appStrings()
    val config by service.config.collectAsState()
    val progress by service.progress.collectAsState()
    val status by service.statusMessage.collectAsState()
    val busy by service.isBusy.collectAsState()

    // The MutableState holders are kept as values, not only as delegated vars, so the objects
    // themselves can be passed to OnboardingGamePreparation; passing the delegated Booleans would
    // hand over a copy of the current value instead.
    val stepDoneState = remember { mutableStateOf(false) }
    var stepDone by stepDoneState
    val preparingState = remember { mutableStateOf(false) }
    var preparing by preparingState
    var showAdvanced by remember { mutableStateOf(false) }
    // Starts as true so the quick start button stays disabled until the first Java probe in the
    // effect below has finished.
    var javaScanning by remember { mutableStateOf(true) }
    var detectedJava by remember { mutableStateOf<JavaInstallation?>(null) }
    var gameDir by remember { mutableStateOf(service.currentGameInstallDir().toString()) }
    var metaDir by remember { mutableStateOf(service.currentMetaDir().toString()) }

    // Keyed on gameDir, so the required major version is looked up again from the preferred launch
    // instance after the game folder changes.
    val requiredJavaMajor = remember(gameDir) {
        JavaRuntimeResolver.requiredMajorForInstance(service.preferredLaunchInstance())
    }
    // May be null, in which case the disk space line and warning are not shown at all.
    val freeGb = remember(gameDir) { service.freeStorageGb(gameDir) }

    // Show a quick resolve first, then replace it with the result of a full scan.
    LaunchedEffect(gameDir, requiredJavaMajor) {
        // When gameDir or the required major changes, the running effect is cancelled and this
        // block starts again, so the scanning label reappears for the new key.
        javaScanning = true
        detectedJava = service.resolveJavaForMajor(requiredJavaMajor)
        try {
            detectedJava = service.findJavaForMajor(requiredJavaMajor)
        } catch (e: CancellationException) {
            // Cancellation must be rethrown before the general catch below, or a restart of the
            // effect would be swallowed and detectedJava overwritten with null by a stale run. On
            // the JVM the coroutine CancellationException is this java.util.concurrent type.
            throw e
        } catch (e: Exception) {
            // A failed full scan clears the quick result too, so the screen falls back to the
            // download-needed message instead of showing a runtime the full scan could not
            // confirm.
            detectedJava = null
        } finally {
            javaScanning = false
        }
        // The meta directory is read again from the service after the scan instead of being left
        // at the value captured when the state was first remembered.
        metaDir = service.currentMetaDir().toString()
    }

    // Reruns when Java path overrides in the config change. It only assigns a non-null result, so
    // an override that does not resolve leaves the previously detected runtime on screen.
    LaunchedEffect(config.java.pathOverrides, requiredJavaMajor) {
        service.resolveJavaForMajor(requiredJavaMajor)?.let { detectedJava = it }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HfLogo(size = 40.dp)
            HfEyebrow(strings.onboardingTitle, color = HfColors.mint)
        }

        when {
            // stepDone is checked first, so once preparation is finished the done view stays even
            // if the service is busy again; only its start button is disabled while busy.
            stepDone -> {
                Text(strings.onboardingStepDone, color = HfColors.text, style = MaterialTheme.typography.headlineMedium)
                Text(strings.onboardingDoneHint, color = HfColors.muted, style = MaterialTheme.typography.bodyMedium)
                GlowButton(
                    text = strings.onboardingStart,
                    onClick = onStart,
                    enabled = !busy,
                )
            }

            // The progress view also appears when the service reports busy for any other reason,
            // not only after quick start was pressed here.
            preparing || busy -> {
                Text(strings.onboardingPreparingTitle, color = HfColors.text, style = MaterialTheme.typography.headlineMedium)
                InstallProgressPanel(
                    title = status,
                    progress = progress,
                    active = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            else -> {
                Text(strings.onboardingQuickTitle, color = HfColors.text, style = MaterialTheme.typography.headlineMedium)
                Text(strings.onboardingQuickHint, color = HfColors.muted, style = MaterialTheme.typography.bodyMedium)

                GlassCard(modifier = Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        Text(strings.onboardingGameFolder, color = HfColors.text, style = MaterialTheme.typography.titleMedium)
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                gameDir,
                                modifier = Modifier.weight(1f),
                                color = HfColors.muted,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            GhostButton(
                                text = strings.onboardingChangeFolder,
                                onClick = {
                                    UrlOpener.pickFolder(strings.onboardingGameFolder)?.let { selected ->
                                        runCatching {
                                            // Paths.get or the service may throw; runCatching
                                            // turns that into a reported error, and the displayed
                                            // paths are only updated on success.
                                            service.setGameInstallDir(Paths.get(selected))
                                        }.onSuccess {
                                            // Both paths are read back from the service rather
                                            // than taken from the picked string, so the label
                                            // shows whatever the service actually stored.
                                            gameDir = service.currentGameInstallDir().toString()
                                            metaDir = service.currentMetaDir().toString()
                                        }.onFailure { service.reportError("Select game folder", it) }
                                    }
                                },
                            )
                        }
                        freeGb?.let { gb ->
                            Text(
                                strings.onboardingDiskSpace(gb),
                                color = if (gb < 4) HfColors.gold else HfColors.mint,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            if (gb < 4) {
                                Text(strings.onboardingDiskWarning, color = HfColors.gold, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        HorizontalDivider(color = HfColors.border)
                        Text(
                            text = when {
                                // A found runtime wins over the scanning flag, so the quick
                                // resolve result is shown while the full scan is still running.
                                detectedJava != null -> strings.onboardingJavaFoundShort(requiredJavaMajor)
                                javaScanning -> strings.onboardingJavaScanning(requiredJavaMajor)
                                else -> strings.onboardingJavaDownloadNeeded(requiredJavaMajor)
                            },
                            color = if (detectedJava != null) HfColors.mint else HfColors.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        GlowButton(
                            text = strings.onboardingQuickStart,
                            onClick = {
                                preparing = true
                                scope.launch(
                                    block = OnboardingGamePreparation(service, stepDoneState, preparingState)
                                )
                            },
                            modifier = Modifier.widthIn(min = 240.dp, max = 320.dp),
                            enabled = !javaScanning,
                            large = true,
                        )
                    }
                }

                // Only toggles the advanced card; its state is remembered, so it survives
                // recompositions but resets if the screen leaves composition.
                TextButton(onClick = { showAdvanced = !showAdvanced }) {
                    Text(if (showAdvanced) strings.onboardingHideAdvanced else strings.onboardingAdvanced)
                }

                if (showAdvanced) {
                    GlassCard(modifier = Modifier.fillMaxWidth()) {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text("Java ${requiredJavaMajor}", color = HfColors.text, style = MaterialTheme.typography.titleSmall)
                            detectedJava?.let {
                                Text(it.path.toString(), color = HfColors.muted, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            }
                            GhostButton(
                                text = strings.onboardingPickExistingJava,
                                onClick = {
                                    UrlOpener.pickFolder(strings.pickDirectoryJavaHome)?.let { selected ->
                                        runCatching {
                                            // The picked folder is checked against the required
                                            // major; the installation it returns replaces
                                            // detectedJava, and a failure is reported without
                                            // changing the current selection.
                                            service.useExistingJava(Paths.get(selected), requiredJavaMajor)
                                        }.onSuccess {
                                            detectedJava = it
                                        }.onFailure { service.reportError("Select existing Java", it) }
                                    }
                                },
                            )
                            HorizontalDivider(color = HfColors.border)
                            Text(strings.onboardingMetaDir, color = HfColors.text, style = MaterialTheme.typography.titleSmall)
                            Text(metaDir, color = HfColors.muted, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                GhostButton(
                                    text = strings.onboardingChangeFolder,
                                    onClick = {
                                        UrlOpener.pickFolder(strings.pickDirectoryMinecraftMeta)?.let {
                                            // This call sits outside runCatching, unlike the game
                                            // folder picker above, and the label is read back from
                                            // the service afterwards.
                                            service.setMinecraftMetaDir(Paths.get(it))
                                            metaDir = service.currentMetaDir().toString()
                                        }
                                    },
                                )
                                // Passing null to setMinecraftMetaDir resets the choice, and the
                                // label is then refreshed from the service.
                                TextButton(onClick = {
                                    service.setMinecraftMetaDir(null)
                                    metaDir = service.currentMetaDir().toString()
                                }) {
                                    Text(strings.onboardingResetMetaDir)
                                }
                            }
                            // Lets the user leave onboarding without preparing the game, calling
                            // onSkipMinecraft, which is onStart unless the caller supplied another
                            // handler.
                            TextButton(onClick = onSkipMinecraft) {
                                Text(strings.onboardingSkipMinecraft)
                            }
                        }
                    }
                }
            }
        }
    }
}
