package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.profile.CabinetOverview
import dev.dorravo.launcher.profile.CabinetWars
import dev.dorravo.launcher.ui.components.GhostButton
import dev.dorravo.launcher.ui.components.HfIcons
import dev.dorravo.launcher.ui.components.HfTabItem
import dev.dorravo.launcher.ui.components.HfTabs
import dev.dorravo.launcher.ui.components.IconGhostButton
import dev.dorravo.launcher.ui.theme.HfColors

@Composable
private fun RowScope.CabinetTabsRow(
    tabIndex: MutableIntState,
    refreshCount: MutableIntState,
    service: LauncherService,
    refreshing: MutableState<Boolean>
) {
    HfTabs(
        tabs = listOf("Обзор", "Достижения", "Войны").map(::HfTabItem),
        selected = tabIndex.intValue,
        onSelect = { tabIndex.intValue = it }
    )
    // Bumping the counter triggers a reload of the cabinet data
    IconGhostButton(
        icon = HfIcons.refresh,
        label = "Обновить данные",
        enabled = !refreshing.value,
        onClick = { refreshCount.intValue += 1 }
    )
    IconGhostButton(
        icon = HfIcons.logout,
        label = "Выйти из аккаунта",
        onClick = { service.logoutHorizonAccount() }
    )
}

@Composable
private fun ColumnScope.ErrorActions(
    errorMessage: String,
    service: LauncherService,
    refreshCount: MutableIntState
) {
    Text(errorMessage, color = HfColors.text)
    if (errorMessage.contains("Войдите снова")) {
        GhostButton("Повторный вход", onClick = { service.logoutHorizonAccount() })
    } else {
        GhostButton("Повторить", onClick = { refreshCount.intValue += 1 })
    }
}

@Composable
private fun PassportSection(
    passportVisible: MutableState<Boolean>,
    content: @Composable () -> Unit,
    overview: MutableState<CabinetOverview?>
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        overview.value?.let { CabinetOverviewContent(it) }
        val passportLabel = if (passportVisible.value) "Скрыть паспорт игрока" else "Показать паспорт игрока"
        GhostButton(passportLabel, onClick = { passportVisible.value = !passportVisible.value })
        if (passportVisible.value) {
            content()
        }
    }
}

@Composable
private fun WarsSection(wars: MutableState<CabinetWars?>) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        wars.value?.let { CabinetWarsContent(it) }
    }
}
