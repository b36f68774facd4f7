package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.profile.CabinetAchievements
import dev.dorravo.launcher.profile.CabinetApiException
import dev.dorravo.launcher.profile.CabinetClient
import dev.dorravo.launcher.profile.CabinetOverview
import dev.dorravo.launcher.profile.CabinetWars
import dev.dorravo.launcher.ui.components.GlassCard
import dev.dorravo.launcher.ui.components.HfButton
import dev.dorravo.launcher.ui.components.HfDivider
import dev.dorravo.launcher.ui.components.HfIconButton
import dev.dorravo.launcher.ui.components.HfPageHeader
import dev.dorravo.launcher.ui.components.RemoteBackdrop
import dev.dorravo.launcher.ui.components.ScrollablePage
import dev.dorravo.launcher.ui.components.StatTile
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.HfTone
import dev.dorravo.launcher.ui.theme.motionEnabled

// Cabinet screen: holds the remembered state, starts the loading effect and lays out
// the header, the progress indicator, the error card and the tab contents.
@Composable
fun CabinetScreen(
    service: LauncherService,
    nickname: String,
    extraContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    val config by service.config.collectAsState()
    val account by service.accountStore.accountFlow().collectAsState()
    val client = remember(config.websiteUrl, nickname) { CabinetClient(config.websiteUrl, nickname) }
    var selectedTab by remember(nickname) { mutableIntStateOf(0) }
    var reload by remember(nickname) { mutableIntStateOf(0) }
    var loading by remember(nickname) { mutableStateOf(false) }
    var error by remember(nickname) { mutableStateOf<String?>(null) }
    var overview by remember(nickname) { mutableStateOf<CabinetOverview?>(null) }
    var achievements by remember(nickname) { mutableStateOf<CabinetAchievements?>(null) }
    var wars by remember(nickname) { mutableStateOf<CabinetWars?>(null) }
    var warsExpanded by remember(nickname) { mutableStateOf(false) }

    // Loads only the data of the selected tab; bumping reload restarts the effect.
    LaunchedEffect(client, selectedTab, reload) {
        loading = true
        error = null
        try {
            when (selectedTab) {
                0 -> overview = client.loadOverview()
                1 -> achievements = client.loadAchievements()
                else -> wars = client.loadWars()
            }
        } catch (e: CabinetApiException) {
            error = e.message
            overview = null
            achievements = null
            wars = null
        } catch (e: Exception) {
            error = "Не удалось загрузить данные. ${e.message.orEmpty()}"
        } finally {
            loading = false
        }
    }

    Column(modifier = modifier.padding(top = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HfPageHeader(
            "Личный кабинет",
            subtitle = account?.username.orEmpty(),
            brand = "DorraVo",
            maxWidth = 900.dp,
        ) {
            listOf("Обзор", "Достижения", "Войны").forEachIndexed { index, label ->
                HfButton(
                    label,
                    onClick = { selectedTab = index },
                    accent = if (selectedTab == index) HfColors.mint else HfColors.sub,
                )
            }
            HfIconButton(
                Icons.Rounded.Refresh,
                "Обновить",
                onClick = { if (!loading) reload += 1 },
                accent = HfColors.sky,
                enabled = !loading,
                recessed = true,
            )
        }

        if (loading) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = HfColors.mint)
        error?.let {
            GlassCard(Modifier.fillMaxWidth(), tone = HfTone.Danger) {
                Text("Не удалось получить данные профиля", style = MaterialTheme.typography.titleMedium)
                Text(it, color = HfColors.sub)
                HfButton("Повторить", onClick = { reload += 1 }, accent = HfColors.red)
            }
        }

        when (selectedTab) {
            0 -> ScrollablePage(
                Modifier.weight(1f),
                contentMaxWidth = 1500.dp,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val status = overview?.user
                GlassCard(Modifier.fillMaxWidth(), tone = HfTone.Soft) {
                    RemoteBackdrop(
                        url = status?.bodyImage,
                        modifier = Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(8.dp)),
                        enabled = overview?.user == null,
                    )
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Привет, ${status?.nickName.orEmpty()}", style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
                        Text(status?.telegramBoundAt?.let { "Telegram привязан: ${displayDate(it)}" } ?: "Telegram не привязан", style = MaterialTheme.typography.bodySmall, color = HfColors.sub, textAlign = TextAlign.Center)
                    }
                    HfDivider()
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        items(cabinetStatistics(overview), key = { it.first }) { item -> StatTile(item.first, item.second, modifier = Modifier.width(150.dp)) }
                    }
                }
                status?.let { profile ->
                    HorizontalDivider()
                    OverviewStatsSection(
                        overview = overview,
                        profile = profile,
                        expanded = warsExpanded,
                        onExpanded = { warsExpanded = it },
                    )
                }
                extraContent()
            }
            1 -> achievements?.let { data ->
                CabinetAchievementsContent(
                    data,
                    !motionEnabled(config.ui),
                    Modifier.weight(1f),
                )
            } ?: Spacer(Modifier.weight(1f))
            2 -> ScrollablePage(
                Modifier.weight(1f),
                contentMaxWidth = 1500.dp,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CabinetWarsContent(wars)
            }
        }
    }
}
