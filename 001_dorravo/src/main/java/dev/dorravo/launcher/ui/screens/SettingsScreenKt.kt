package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.config.UiConfig
import dev.dorravo.launcher.ui.components.HfFilterChip
import dev.dorravo.launcher.ui.components.SettingsBackgroundSection
import dev.dorravo.launcher.ui.components.SettingsCompactToggleRow
import dev.dorravo.launcher.ui.components.SettingsGroupDivider
import dev.dorravo.launcher.ui.components.SettingsLiquidGlassSection
import dev.dorravo.launcher.ui.i18n.AppLocale
import dev.dorravo.launcher.ui.i18n.AppStrings
import dev.dorravo.launcher.ui.theme.hfMuted
import kotlinx.coroutines.CoroutineScope

// Appearance toggles: animations switch and one chip per available language.
@Composable
private fun AppearanceTogglesSection(
    strings: AppStrings, state: MutableState<UiConfig>,
) {
    Column(
        modifier            = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsCompactToggleRow(
            title     = strings.animations,
            desc      = strings.animationsHint,
            checked   = state.value.animationsEnabled,
            onChanged = { state.value = state.value.copy(animationsEnabled = it) },
        )
        SettingsGroupDivider()
        Text(strings.language, color = hfMuted(), style = MaterialTheme.typography.labelMedium)
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment     = Alignment.Top,
        ) {
            for (loc in AppLocale.entries) {
                HfFilterChip(
                    label    = loc.label,
                    selected = state.value.locale == loc.tag,
                    onClick  = { state.value = state.value.copy(locale = loc.tag) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun BackgroundSection(
    service: LauncherService, strings: AppStrings, state: MutableState<UiConfig>,
) {
    SettingsBackgroundSection(
        config           = state.value.background,
        onConfigChanged  = { cfg ->
            applyUiDraft(service, state, state.value.copy(background = cfg))
        },
        strings = strings,
    )
}

// Toggling liquid glass is persisted right away; its detail settings only update the draft.
@Composable
private fun LiquidGlassSection(
    service: LauncherService, strings: AppStrings, state: MutableState<UiConfig>,
    scope: CoroutineScope,
    persistStatus: State<*>,
    persistA: MutableState<*>, persistB: MutableState<*>, persistC: MutableState<*>,
    persistD: MutableState<*>, persistE: MutableState<*>,
    persistLabel: String,
    persistF: MutableState<*>,
    persistMessage: String,
    persistG: MutableState<*>, persistH: MutableState<*>,
) {
    Column(
        modifier            = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsCompactToggleRow(
            title     = strings.liquidGlass,
            desc      = strings.liquidGlassHint,
            checked   = state.value.liquidGlassMode,
            onChanged = { on ->
                applyUiDraftAndPersist(
                    service, state, scope, persistStatus,
                    persistA, persistB, persistC, persistD, persistE,
                    persistLabel, persistF, persistMessage, persistG, persistH,
                    state.value.copy(liquidGlassMode = on),
                )
            },
        )
        if (state.value.liquidGlassMode) {
            SettingsGroupDivider()
            SettingsLiquidGlassSection(
                config          = state.value,
                onConfigChanged = SettingsScreenSettingsScreenAppearanceSectionClosure3x1x1x3x1x2x1(service, state),
                strings = strings,
            )
        }
    }
}
