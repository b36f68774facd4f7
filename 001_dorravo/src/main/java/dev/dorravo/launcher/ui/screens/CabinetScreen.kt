/*
 * Renders the player's cabinet: a tabbed screen that fetches overview, achievements and wars data
 * through LauncherApiClient and shows it as cards, plus skins and friends tabs that get the
 * client, site URL and token instead. CabinetScreen owns all token-keyed state. A LaunchedEffect
 * keyed on the client, the selected tab and a reload counter fetches data for tabs 0–2, and the
 * refresh, retry and Telegram link actions all work by incrementing that counter. The achievements
 * tab switches between a category grid, a filterable list with a detail pane, and a pannable,
 * zoomable relation graph. The graph keeps zoom and pan as dp-unit float states shared by the
 * wheel handler, drag handler, minimap taps, zoom buttons and centring effects, and every
 * programmatic camera move goes through moveTo, which cancels the previous animation job first.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.profile.CabinetAchievements
import dev.dorravo.launcher.profile.CabinetCategory
import dev.dorravo.launcher.profile.CabinetEdge
import dev.dorravo.launcher.profile.CabinetNode
import dev.dorravo.launcher.profile.CabinetOverview
import dev.dorravo.launcher.profile.CabinetQuest
import dev.dorravo.launcher.profile.CabinetWar
import dev.dorravo.launcher.profile.CabinetWars
import dev.dorravo.launcher.profile.LauncherApiClient
import dev.dorravo.launcher.profile.UnauthorizedException
import dev.dorravo.launcher.ui.components.GhostButton
import dev.dorravo.launcher.ui.components.GlassCard
import dev.dorravo.launcher.ui.components.HfIcons
import dev.dorravo.launcher.ui.components.HfPageHeader
import dev.dorravo.launcher.ui.components.HfTabItem
import dev.dorravo.launcher.ui.components.HfTabs
import dev.dorravo.launcher.ui.components.HfTooltip
import dev.dorravo.launcher.ui.components.IconGhostButton
import dev.dorravo.launcher.ui.components.ScrollablePage
import dev.dorravo.launcher.ui.screens.skins.CabinetSkinsTab
import dev.dorravo.launcher.ui.state.PlayerSkinStore
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.HfTone
import dev.dorravo.launcher.ui.theme.motionEnabled
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Cabinet screen: holds the remembered state, starts the loading effect and lays out
// the header, the progress indicator, the error card and the tab contents.
@Composable
fun CabinetScreen(
    service: LauncherService,
    token: String,
    extraContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    val config by service.config.collectAsState()
    val account by service.accountStore.accountFlow().collectAsState()
    val gameProcess by service.gameProcess.collectAsState()
    // The API client is rebuilt whenever the site URL or token changes, and the new instance
    // restarts both LaunchedEffects below, which are keyed on it.
    val client = remember(config.websiteUrl, token) { LauncherApiClient(config.websiteUrl, token) }
    // All per-session state below is keyed on token, so a new token starts again from tab 0 with
    // nothing cached. Tab indices follow the label order in CabinetTabsRow: 0 overview, 1
    // achievements, 2 wars, 3 skins, 4 friends.
    val selectedTab = remember(token) { mutableIntStateOf(0) }
    // The value of this counter has no meaning of its own: each increment changes a key of the
    // loading effect and so re-runs the fetch for the current tab.
    val reload = remember(token) { mutableIntStateOf(0) }
    val loading = remember(token) { mutableStateOf(false) }
    var error by remember(token) { mutableStateOf<String?>(null) }
    // Overview, wars and passport visibility are held as State objects rather than delegates
    // because they are passed to child composables that read or write them directly.
    val overview = remember(token) { mutableStateOf<CabinetOverview?>(null) }
    var achievements by remember(token) { mutableStateOf<CabinetAchievements?>(null) }
    val wars = remember(token) { mutableStateOf<CabinetWars?>(null) }
    val passportVisible = remember(token) { mutableStateOf(false) }

    // The player's applied skin, for the avatar and the skins tab.
    LaunchedEffect(client) {
        // Sets the account name before refreshing. Any failure of the refresh is caught by
        // runCatching, so it never reaches the screen as an error.
        PlayerSkinStore.username = account?.username
        runCatching { PlayerSkinStore.refresh(client) }
    }

    // Loads only the data of the selected tab; bumping reload restarts the effect.
    LaunchedEffect(client, selectedTab.intValue, reload.intValue) {
        // Tabs 3 (skins) and 4 (friends) load their own data. For them the effect only clears a
        // spinner left over from an earlier tab and exits.
        if (selectedTab.intValue > 2) {
            loading.value = false
            return@LaunchedEffect
        }
        // Turns the spinner on and clears the old error before the request. Data from a previous
        // load stays visible until the new result replaces it.
        loading.value = true
        error = null
        try {
            when (selectedTab.intValue) {
                // Only the selected tab's field is replaced. The other tabs keep what they last
                // loaded, so switching back shows cached data while it refreshes.
                0 -> overview.value = client.fetchOverview()
                1 -> achievements = client.fetchAchievements()
                else -> wars.value = client.fetchWars()
            }
        } catch (e: UnauthorizedException) {
            // A rejected token drops every cached section and shows the server's message.
            // ErrorActions reads that message to decide whether to offer re-login instead of
            // retry.
            error = e.message
            overview.value = null
            achievements = null
            wars.value = null
        } catch (e: CancellationException) {
            // Rethrown so that a cancelled effect ends quietly instead of falling into the generic
            // handler below and showing an error. Cancellation happens when the tab switches,
            // reload is bumped or the client is replaced.
            throw e
        } catch (e: Exception) {
            // Other failures keep the previously loaded data and add the exception message after a
            // generic notice. A null message becomes an empty suffix.
            error = "Не удалось загрузить данные. ${e.message.orEmpty()}"
        } finally {
            // A cancelled load leaves the flag to the load that replaced it
            if (isActive) loading.value = false
        }
    }

    // Stacks the header, spinner, error card and tab body with 10 dp spacing. The tab body takes
    // the remaining height through weight(1f).
    Column(modifier = modifier.padding(top = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HfPageHeader(
            "Личный кабинет",
            subtitle = account?.username.orEmpty(),
            brand = "DorraVo",
            maxWidth = 900.dp,
        ) {
            // The tabs and action buttons sit in the header's trailing slot and share selectedTab,
            // reload and loading with the effect above.
            CabinetTabsRow(selectedTab, reload, service, loading)
        }

        // Shown on any tab while loading is true. For tabs 3 and 4 the effect resets it right
        // away.
        if (loading.value) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = HfColors.mint)
        error?.let {
            GlassCard(Modifier.fillMaxWidth(), tone = HfTone.Danger) {
                Text("Не удалось получить данные профиля", style = MaterialTheme.typography.titleMedium)
                ErrorActions(it, service, reload)
            }
        }

        // Index 3 falls through to the else branch and shows the skins tab. That tab auto-rotates
        // its preview only while a game process reports running.
        when (selectedTab.intValue) {
            0 -> ScrollablePage(
                Modifier.weight(1f),
                maxContentWidth = 1500.dp,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                PassportSection(passportVisible, extraContent, overview)
                // Comparing with false keeps the link card hidden while overview is still null.
                // Completing the link bumps reload, and the refreshed overview then hides the
                // card.
                if (overview.value?.telegramLinked == false) {
                    GlassCard(Modifier.fillMaxWidth()) {
                        CabinetTelegramLink(config.websiteUrl, token) { reload.intValue += 1 }
                    }
                }
            }
            // Achievements render only after the first successful fetch; until then a weighted
            // Spacer holds the remaining height. The flag passed here is the inverse of
            // motionEnabled and reaches AchievementGraph as reduceMotion, which makes camera moves
            // instant.
            1 -> achievements?.let { data ->
                CabinetAchievementsContent(
                    data,
                    !motionEnabled(config.ui),
                    Modifier.weight(1f),
                )
            } ?: Spacer(Modifier.weight(1f))
            2 -> ScrollablePage(
                Modifier.weight(1f),
                maxContentWidth = 1500.dp,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                WarsSection(wars)
            }
            4 -> ScrollablePage(
                Modifier.weight(1f),
                maxContentWidth = 1500.dp,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The friends tab gets the site URL and token directly, and its login callback
                // logs the account out.
                FriendsScreen(config.websiteUrl, token, onLogin = { service.logoutHorizonAccount() })
            }
            else -> CabinetSkinsTab(
                cabinet = client,
                websiteUrl = config.websiteUrl,
                token = token,
                userName = account?.username.orEmpty(),
                uuid = account?.uuid.orEmpty(),
                autoRotate = gameProcess?.running == true,
                animated = motionEnabled(config.ui),
                onClose = { service.logoutHorizonAccount() },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

// ── CabinetScreen.6 ─────

@Composable
private fun RowScope.CabinetTabsRow(
    tabIndex: MutableIntState,
    refreshCount: MutableIntState,
    service: LauncherService,
    refreshing: MutableState<Boolean>
) {
    // Selecting a tab only changes the index; the loading effect in CabinetScreen reacts to that
    // change. The order of these labels defines the indices used in CabinetScreen's when.
    HfTabs(
        items = listOf("Обзор", "Достижения", "Войны", "Скины", "Друзья").map(::HfTabItem),
        selectedIndex = tabIndex.intValue,
        onSelect = { tabIndex.intValue = it }
    )
    // Bumping the counter triggers a reload of the cabinet data
    IconGhostButton(
        icon = HfIcons.refresh,
        label = "Обновить данные",
        enabled = !refreshing.value,
        onClick = { refreshCount.intValue += 1 }
    )
    // Logs the account out through the service. The same call backs the re-login button, the
    // friends tab login and the skins tab close action.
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
    // The action is chosen from the message text. A message containing this phrase gets a re-login
    // button that logs out; any other message gets a retry button that bumps the reload counter.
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
        // Overview cards appear only once overview has loaded. The toggle and passport below
        // render either way.
        overview.value?.let { CabinetOverviewContent(it) }
        val passportLabel = if (passportVisible.value) "Скрыть паспорт игрока" else "Показать паспорт игрока"
        GhostButton(passportLabel, onClick = { passportVisible.value = !passportVisible.value })
        // The passport content is composed only while expanded, so hiding it removes it from
        // composition entirely.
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
        // Nothing renders until wars has loaded at least once.
        wars.value?.let { CabinetWarsContent(it) }
    }
}

// ── Overview (CabinetScreen.7, .8, .9) ─────

@Composable
private fun CabinetOverviewContent(
    overview: CabinetOverview,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Wide screens get two columns, narrow ones a single stacked column.
        if (maxWidth >= 900.dp) {
            // The left column, weight 1.1 of 2.0, holds identity and quests; the right column,
            // 0.9, holds the five smaller cards. Example: at 1000 dp, minus 12 dp spacing, the
            // columns get about 543 and 445 dp.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier.weight(1.1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    CabinetIdentityCard(overview)
                    CabinetQuestCard(overview)
                }
                Column(
                    modifier = Modifier.weight(0.9f),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    CabinetClanCard(overview)
                    CabinetAchievementsCard(overview)
                    CabinetWorkCard(overview)
                    CabinetSessionsCard(overview)
                    CabinetMailCard(overview)
                }
            }
        } else {
            // Uses a single column on narrow widths, with quests moved below the clan and
            // achievements cards.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                CabinetIdentityCard(overview)
                CabinetClanCard(overview)
                CabinetAchievementsCard(overview)
                CabinetQuestCard(overview)
                CabinetWorkCard(overview)
                CabinetSessionsCard(overview)
                CabinetMailCard(overview)
            }
        }
    }
}

/** Карточка раздела: заголовок, подзаголовок и содержимое. */
@Composable
private fun SectionCard(
    title: String,
    subtitle: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Only the identity card goes through SectionCard with hasHeader set; the other overview cards
    // use a plain GlassCard with their own bold title.
    GlassCard(modifier = Modifier.fillMaxWidth(), hasHeader = true) {
        Text(text = title, color = HfColors.text, fontWeight = FontWeight.Bold)
        subtitle?.let { Text(text = it, color = HfColors.muted, style = MaterialTheme.typography.bodySmall) }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
private fun CabinetIdentityCard(overview: CabinetOverview) {
    SectionCard(title = "Кабинет", subtitle = "Краткая сводка игрового аккаунта") {
        Text(text = overview.username, color = HfColors.text, fontWeight = FontWeight.Bold)
        // Joins the title and registration date with a middle dot, leaving out whichever is null.
        // With both null the line is empty.
        Text(
            text = listOfNotNull(overview.title, overview.registeredAtFormatted).joinToString(" · "),
            color = HfColors.muted,
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CabinetStat(label = "Баланс", value = overview.moneyFormatted, modifier = Modifier.weight(1f))
            CabinetStat(label = "Репутация", value = overview.socialRating.toString(), modifier = Modifier.weight(1f))
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CabinetStat(label = "Серия", value = "${overview.loginStreak} дн.", modifier = Modifier.weight(1f))
            // An active pass with unknown remaining days shows 0 days. An inactive pass shows
            // "Нет" whatever its day count.
            CabinetStat(
                label = "Пропуск",
                value = if (overview.passActive) "${overview.passRemainingDays ?: 0} дн." else "Нет",
                modifier = Modifier.weight(1f),
            )
        }
        Text(
            text = if (overview.telegramLinked) "Telegram привязан" else "Telegram не привязан",
            color = HfColors.muted,
        )
    }
}

@Composable
private fun CabinetClanCard(overview: CabinetOverview) {
    GlassCard(Modifier.fillMaxWidth()) {
        Text("Клан", color = HfColors.text, fontWeight = FontWeight.Bold)
        val clan = overview.clan
        if (clan == null) {
            Text("Вы не в клане", color = HfColors.muted)
        } else {
            Text("[${clan.tag}] ${clan.name} · ${clan.roleLabel}", color = HfColors.text)
            Text(
                "${clan.memberCount} / ${clan.maxMembers} · казна ${clan.treasuryFormatted}",
                color = HfColors.muted,
            )
            // Each side's tag list falls back to its single attacker or defender tag when the list
            // is empty. Example: attackerTags empty, attackerTag ABC, scores 3 and 5, defenderTags
            // X and Y gives "ABC 3:5 X, Y" after the status label.
            clan.war?.let { war ->
                Text(
                    "${war.statusLabel}: ${war.attackerTags.ifEmpty { listOf(war.attackerTag) }.joinToString()} " +
                        "${war.attackerScore}:${war.defenderScore} " +
                        war.defenderTags.ifEmpty { listOf(war.defenderTag) }.joinToString(),
                    color = HfColors.mint,
                )
                // The second line is seen from the player's clan: its score against the
                // opponent's, the opponent tag and the player's own points.
                Text(
                    "Клан ${war.ourScore}:${war.theirScore} vs [${war.opponentTag}] · вы ${war.myPoints}",
                    color = HfColors.muted,
                )
            }
        }
    }
}

@Composable
private fun CabinetAchievementsCard(overview: CabinetOverview) {
    GlassCard(Modifier.fillMaxWidth()) {
        Text(
            "Достижения · ${overview.achievements.unlocked} / ${overview.achievements.total}",
            color = HfColors.text,
            fontWeight = FontWeight.Bold,
        )
        // The unlocked-to-total ratio is guarded so a total of 0 gives an empty bar instead of
        // NaN. Example: 3 of 12 fills a quarter.
        CabinetProgressBar(
            if (overview.achievements.total == 0) 0f
            else {
                overview.achievements.unlocked.toFloat() / overview.achievements.total.toFloat()
            },
        )
        // Show at most 5 recent achievements; the rest are only counted below.
        overview.achievements.recent.take(5).forEach { recent ->
            Text(
                "${recent.name} · ${recent.unlockedAtFormatted ?: ""}",
                color = HfColors.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Counts only the recent entries beyond the five shown, not locked achievements. Example:
        // 7 recent entries show five lines and "Ещё 2".
        if (overview.achievements.recent.size > 5) {
            Text(
                "Ещё ${overview.achievements.recent.size - 5} недавних",
                color = HfColors.muted,
            )
        }
        if (overview.achievements.recent.isEmpty()) {
            Text("Пока нет открытых достижений", color = HfColors.muted)
        }
    }
}

@Composable
private fun CabinetQuestCard(overview: CabinetOverview) {
    GlassCard(Modifier.fillMaxWidth()) {
        Text("Квесты", color = HfColors.text, fontWeight = FontWeight.Bold)
        Text("Ежедневные", color = HfColors.mint)
        // Only dailies have an empty-state text. Weekly, clan and chain quests are optional and
        // are skipped when null.
        if (overview.dailies.isEmpty()) {
            Text("Сегодня нет заданий", color = HfColors.muted)
        }
        overview.dailies.forEach { quest -> CabinetQuestRow(quest) }
        overview.weekly?.let { quest -> CabinetQuestRow(quest, prefix = "Неделя: ") }
        overview.clanDaily?.let { quest -> CabinetQuestRow(quest, prefix = "Клан: ") }
        // The chain quest has no prefix, so it reads like a daily in the list.
        overview.chain?.let { quest -> CabinetQuestRow(quest) }
        Text("NPC", color = HfColors.mint)
        if (overview.npcQuests.isEmpty()) {
            Text("Нет взятых квестов", color = HfColors.muted)
        }
        overview.npcQuests.forEach { quest -> CabinetQuestRow(quest) }
    }
}

@Composable
private fun CabinetWorkCard(overview: CabinetOverview) {
    GlassCard(Modifier.fillMaxWidth()) {
        Text("Работы и навыки", color = HfColors.text, fontWeight = FontWeight.Bold)
        // The empty message checks the full list, but the rows are filtered. Jobs that are
        // inactive with zero XP are hidden, so a list made only of such jobs shows neither rows
        // nor the message.
        if (overview.jobs.isEmpty()) Text("Нет работы", color = HfColors.muted)
        overview.jobs.filter { job -> job.active || job.xp > 0 }.forEach { job ->
            Text(
                "${job.name}${if (job.active) " · сейчас" else ""} · ${job.xp} XP",
                color = HfColors.muted,
            )
        }
        // Each skill shows its level and a bar built from its progress, which CabinetProgressBar
        // clamps to 0–1.
        overview.skills.forEach { skill ->
            Text("${skill.name} · ур. ${skill.level}", color = HfColors.text)
            CabinetProgressBar(skill.progress)
        }
    }
}

@Composable
private fun CabinetSessionsCard(overview: CabinetOverview) {
    GlassCard(Modifier.fillMaxWidth()) {
        Text("История входов", color = HfColors.text, fontWeight = FontWeight.Bold)
        if (overview.sessions.isEmpty()) {
            Text("Сессий пока нет", color = HfColors.muted)
        }
        // Shows at most five sessions, in the order received. An online session shows "Онлайн";
        // otherwise it shows its duration label, or "Вышли" when that is null. A null join time
        // leaves the date part empty.
        overview.sessions.take(5).forEach { session ->
            val dateText = session.joinedAtFormatted ?: ""
            val stateText = if (session.online) "Онлайн" else session.durationLabel ?: "Вышли"
            Text("$dateText · $stateText", color = HfColors.muted)
        }
    }
}

@Composable
private fun CabinetMailCard(overview: CabinetOverview) {
    GlassCard(Modifier.fillMaxWidth()) {
        Text("Почта · ${overview.mailCount}", color = HfColors.text, fontWeight = FontWeight.Bold)
        Text(
            when {
                overview.mailCount > 0 -> "Непрочитанные письма. Забрать в игре: /mail"
                else -> "Входящих нет"
            },
            color = HfColors.muted,
        )
    }
}

@Composable
private fun CabinetStat(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = HfColors.bgElevated,
        border = BorderStroke(1.dp, HfColors.border),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(text = label, color = HfColors.muted, style = MaterialTheme.typography.labelSmall)
            // The value is limited to one line with an ellipsis, so a long value keeps the stat
            // one line tall.
            Text(
                text = value,
                color = HfColors.text,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// ── CabinetScreen.3 ─────

@Composable
private fun CabinetProgressBar(
    fraction: Float,
    modifier: Modifier = Modifier,
) {
    // Input is clamped, so overshooting progress such as 12 of 10 fills the whole bar and a
    // negative value leaves it empty.
    val safe = fraction.coerceIn(0f, 1f)
    Box(
        modifier
            .fillMaxWidth()
            .height(4.dp)
            .clip(RoundedCornerShape(50))
            .background(HfColors.auroraViolet.copy(alpha = 0.24f)),
    ) {
        // The fill box is skipped at zero, leaving only the faint track.
        if (safe > 0f) {
            Box(
                Modifier
                    .fillMaxWidth(safe)
                    .height(4.dp)
                    .background(HfColors.mint),
            )
        }
    }
}

/**
 * Ligne de quête : libellé + statut, avec une barre de progression si la
 * quête a une cible > 0.
 */
@Composable
private fun CabinetQuestRow(
    quest: CabinetQuest,
    prefix: String = "",
) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Le nom du PNJ passe en fin de ligne.
            val npcSuffix = quest.npcName?.let { " · $it" } ?: ""
            // The name takes the free width and may wrap to two lines, which keeps the status
            // label on the right.
            Text(
                "$prefix${quest.name}$npcSuffix",
                color = HfColors.text,
                modifier = Modifier.weight(1f),
                maxLines = 2,
            )
            // Only the status "ready" is drawn in gold; every other status value is muted.
            Text(
                quest.statusLabel,
                color = if (quest.status == "ready") HfColors.gold else HfColors.muted,
            )
        }
        // The bar appears only when there is a target, which also avoids dividing by zero.
        // Example: progress 3 with target 10 fills 30%.
        if (quest.target > 0) {
            CabinetProgressBar(quest.progress.toFloat() / quest.target)
        }
    }
}

/**
 * Contenu « Guerres » selon l'état : pas de clan / aucune guerre / cartes.
 */
@Composable
private fun CabinetWarsContent(wars: CabinetWars) {
    // Handles three states in order: no clan (a static message card), a clan without wars (a
    // message with its tag), and otherwise one card per war.
    if (wars.clanTag == null) {
        GlassCard(modifier = Modifier.fillMaxWidth(), content = CabinetScreenLambdas.noClanWarsMessage)
        return
    }
    if (wars.wars.isEmpty()) {
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Text("У [${wars.clanTag}] пока нет войн", color = HfColors.muted)
        }
        return
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            wars.wars.forEach { war ->
                CabinetWarCard(war, Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * Carte d'une guerre : score, fin et les points gagnés par le joueur.
 */
@Composable
private fun CabinetWarCard(war: CabinetWar, modifier: Modifier = Modifier) {
    GlassCard(modifier = modifier) {
        CabinetWarCardContent(war)
    }
}

// ── CabinetScreen.10 ─────

@Composable
private fun CabinetWarCardContent(war: CabinetWar) {
    Text(war.statusLabel, color = HfColors.muted)
    Text(
        "${(war.attackerTags.ifEmpty { listOf(war.attackerTag) }).joinToString()} ${war.attackerScore}:${war.defenderScore} ${(war.defenderTags.ifEmpty { listOf(war.defenderTag) }).joinToString()}",
        color = HfColors.text,
        fontWeight = FontWeight.Bold
    )
    Text("Клан ${war.ourScore}:${war.theirScore} vs [${war.opponentTag}] · ваши очки ${war.myPoints}", color = HfColors.mint)
    // The end time is shown only when endsAt is present. Times are epoch milliseconds formatted by
    // formatCabinetTime.
    war.endsAt?.let { Text("Окончание: ${formatCabinetTime(it)}", color = HfColors.muted) }
    if (war.events.isEmpty()) Text("Ваших начислений в логе нет", color = HfColors.muted)
    // Each event line holds the time, kind label and points, then " vs" and the victim if known,
    // then the world and chunk only when all three are present. Example: 5 points, victim Bob,
    // world "world", chunk 3 and -2 gives "+5 vs Bob · world 3,-2" after the label.
    war.events.forEach { event ->
        Text(
            "${formatCabinetTime(event.createdAt)} · ${event.kindLabel} +${event.points}${event.victimName?.let { " vs $it" } ?: ""}${if (event.world != null && event.chunkX != null && event.chunkZ != null) " · ${event.world} ${event.chunkX},${event.chunkZ}" else ""}",
            color = HfColors.muted
        )
    }
}

@Composable
private fun CabinetCategoryCardContent(category: CabinetCategory) {
    Text(category.name, color = HfColors.text, fontWeight = FontWeight.Bold)
    Text(category.description, color = HfColors.muted, maxLines = 2, overflow = TextOverflow.Ellipsis)
    Text("${category.unlocked} из ${category.total}", color = HfColors.mint)
    // Guarded against a zero total, like the other progress bars.
    CabinetProgressBar(if (category.total == 0) 0f else category.unlocked.toFloat() / category.total.toFloat())
}

// ── Achievements (CabinetScreen.4) ─────

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CabinetAchievementsContent(
    achievements: CabinetAchievements,
    expanded: Boolean,
    modifier: Modifier = Modifier,
) {
    // Query, selection, category, filter mode and view toggle are keyed on the username. Reloaded
    // data for the same player keeps the user's place; another player's data resets it.
    var query by remember(achievements.username) { mutableStateOf("") }
    var selectedId by remember(achievements.username) { mutableStateOf<String?>(null) }
    var selectedCategoryId by remember(achievements.username) { mutableStateOf<String?>(null) }
    // Filter mode indices match the four mode labels in the list view: 0 all, 1 unlocked, 2
    // locked, 3 available.
    var mode by remember(achievements.username) { mutableIntStateOf(0) }
    // When true, the category view shows the relation graph; when false, it shows the filterable
    // list with a detail pane. The toggle button's label names the other view.
    var showList by remember(achievements.username) { mutableStateOf(true) }
    // Holds the unlocked ids across all categories and is recomputed only when a new achievements
    // object arrives. It decides which locked nodes have all their prerequisites met.
    val unlockedIds = remember(achievements) { achievements.nodes.filter { it.unlocked }.map { it.id }.toSet() }

    // Nodes of the selected category, before the search and mode filters
    val categoryNodes = achievements.nodes.filter { it.categoryId == selectedCategoryId }
    // Applies the search and mode filters, then sorts by x and then y so the list follows the
    // graph's left-to-right layout. Example: nodes at (200,0), (0,40) and (0,10) are listed as
    // (0,10), (0,40), (200,0).
    val visibleNodes = categoryNodes
        .filter { query.isBlank() || matchesAchievement(it, query) }
        .filter { node ->
            when (mode) {
                1 -> node.unlocked
                2 -> !node.unlocked
                // Available means locked, not secret and every required id unlocked. A node with
                // no requirements qualifies as soon as it is locked and visible, because all on an
                // empty list is true.
                3 -> !node.unlocked && !node.secret && node.requiresIds.all { it in unlockedIds }
                else -> true
            }
        }
        .sortedWith(compareBy({ it.x }, { it.y }))
    val selectedCategory = achievements.categories.firstOrNull { it.id == selectedCategoryId }

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // With no category chosen, this branch shows the overall header and progress, a search
        // field and the category grid.
        if (selectedCategoryId == null) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Достижения", color = HfColors.text, fontWeight = FontWeight.Bold)
                Text("${achievements.unlockedCount} / ${achievements.total}", color = HfColors.mint)
            }
            CabinetProgressBar(
                if (achievements.total == 0) 0f else achievements.unlockedCount.toFloat() / achievements.total
            )
            // This is the same query state used inside a category, so text typed here carries into
            // the category opened next.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text("Поиск достижения", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                placeholder = CabinetScreenLambdas.achievementSearchPlaceholder,
                singleLine = true,
                modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth(),
            )
            ScrollablePage(Modifier.weight(1f)) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Opening a category clears the selection and shows the graph view, but keeps
                    // the query and mode.
                    achievements.categories.forEach { category ->
                        GlassCard(
                            modifier = Modifier.widthIn(min = 260.dp, max = 320.dp),
                            onClick = {
                                selectedCategoryId = category.id
                                selectedId = null
                                showList = true
                            },
                        ) {
                            CabinetCategoryCardContent(category)
                        }
                    }
                }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Going back clears the category and selection but keeps the query and mode.
                GhostButton("← Категории", {
                    selectedCategoryId = null
                    selectedId = null
                    showList = true
                })
                Column(modifier = Modifier.weight(1f)) {
                    Text(selectedCategory?.name ?: "Достижения", color = HfColors.text, fontWeight = FontWeight.Bold)
                    Text("${selectedCategory?.unlocked ?: 0} из ${selectedCategory?.total ?: 0} получено", color = HfColors.muted)
                }
                GhostButton(
                    if (showList) "Список" else "Карта связей",
                    { showList = !showList },
                )
            }
            // Category progress, or 0 when the category is missing or its total is 0.
            CabinetProgressBar(selectedCategory?.let { if (it.total == 0) 0f else it.unlocked.toFloat() / it.total } ?: 0f)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("Поиск достижения", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    placeholder = CabinetScreenLambdas.categorySearchPlaceholder,
                    singleLine = true,
                    modifier = Modifier.widthIn(max = 380.dp).weight(1f),
                )
                // The count reflects the search and mode filters. The graph itself receives the
                // unfiltered category nodes and only highlights matches.
                Text("${visibleNodes.size} показано", color = HfColors.muted)
            }
            // Quick results appear only above the graph: the first two matches as buttons that
            // select the node, then an overflow count. Example: 5 matches show two buttons and
            // "+3".
            if (showList && query.isNotBlank()) Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                visibleNodes.take(2).forEach { node ->
                    GhostButton(
                        text = nodeLabel(node),
                        onClick = { selectedId = node.id },
                    )
                }
                if (visibleNodes.isEmpty()) Text("Ничего не найдено", color = HfColors.muted)
                if (visibleNodes.size > 2) Text("+${visibleNodes.size - 2}", color = HfColors.muted)
            }
            if (showList) {
                // The graph gets every node of the category and highlights matches itself. Opening
                // a linked node from its detail card can jump to another category, so the query
                // and mode are reset there and the graph view is kept.
                AchievementGraph(categoryNodes, achievements, query, selectedId, expanded, { selectedId = it }, { node ->
                    selectedCategoryId = node.categoryId
                    query = ""
                    mode = 0
                    showList = true
                    selectedId = node.id
                }, Modifier.weight(1f))
            } else {
                // Shows the mode buttons; the active one is drawn with approve set.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    listOf("Все", "Получены", "Не открыты", "Доступные").forEachIndexed { index, label ->
                        GhostButton(label, { mode = index }, approve = mode == index)
                    }
                }
                BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                    // List and the picked achievement side by side (AchievementsLayout, CabinetScreen.11).
                    Row(
                        Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The list takes 1.1 and the detail 0.9 of the width. The detail lookup
                        // searches all nodes, so a selection from another category still resolves.
                        AchievementList(visibleNodes, selectedId, unlockedIds, { selectedId = it }, Modifier.weight(1.1f))
                        val node = achievements.nodes.firstOrNull { it.id == selectedId }
                        Box(Modifier.weight(0.9f)) {
                            if (node != null) {
                                GlassCard(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                                    // onBack is null here, so this detail has no close button.
                                    // Choosing a linked node selects it and clears the query and
                                    // mode so the filters do not hide it from the list.
                                    AchievementDetailContent(node, achievements, null) { next ->
                                        selectedId = next.id
                                        query = ""
                                        mode = 0
                                    }
                                }
                            } else {
                                Text("Выберите достижение в списке", color = HfColors.muted)
                            }
                        }
                    }
                }
            }
        }
    }
}

// ── Achievement list (CabinetScreen.5, list closures) ─────

@Composable
private fun AchievementList(
    nodes: List<CabinetNode>,
    selectedId: String?,
    unlockedIds: Set<String>,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty result gets a centred message filling the given space instead of an empty list.
    if (nodes.isEmpty()) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("По этому фильтру достижений нет", color = HfColors.Muted)
        }
        return
    }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        contentPadding = PaddingValues(bottom = 16.dp),
    ) {
        // Rows are keyed by node id, so Compose tracks each row by its node as the filters change
        // the list.
        items(nodes, key = { it.id }) { node ->
            AchievementListItem(node, selectedId, onSelect, unlockedIds)
        }
    }
}

@Composable
private fun AchievementListItem(
    node: CabinetNode,
    selectedId: String?,
    onSelect: (String) -> Unit,
    unlockedIds: Set<String>,
) {
                // Locked, visible and every prerequisite already unlocked
                val unlockable = !node.unlocked && !node.secret && node.requiresIds.all { it in unlockedIds }
                val selected = selectedId == node.id
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (selected) HfColors.mint.copy(alpha = 0.12f) else HfColors.card)
                        .border(
                            1.dp,
                            if (selected) HfColors.mint.copy(alpha = 0.55f) else HfColors.border,
                            RoundedCornerShape(12.dp),
                        )
                        .clickable(
                            onClick = remember(onSelect, node) {
                                // Remembered per onSelect and node, so the row keeps the same
                                // click handler object across recompositions while both are
                                // unchanged.
                                AchievementRowSelect(onSelect, node)
                            },
                        )
                        .padding(13.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Status dot colours: mint for unlocked, gold for available, muted otherwise.
                    Box(
                        Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(
                                when {
                                    node.unlocked -> HfColors.mint
                                    unlockable -> HfColors.gold
                                    else -> HfColors.muted
                                },
                            ),
                    )
                    Column(Modifier.weight(1f)) {
                        Text(
                            text = nodeLabel(node),
                            color = HfColors.text,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Secret nodes show no description line, only the masked name.
                        if (!node.secret) {
                            Text(
                                node.description,
                                color = HfColors.muted,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // The order of checks matters. An unlocked secret node reads "Есть", while a
                    // locked secret node reads "Скрыто", since unlockable is always false for
                    // secret nodes.
                    Text(
                        when {
                            node.unlocked -> "Есть"
                            unlockable -> "Доступно"
                            node.secret -> "Скрыто"
                            else -> "Позже"
                        },
                        color = when {
                            node.unlocked -> HfColors.mint
                            unlockable -> HfColors.gold
                            else -> HfColors.muted
                        },
                    )
                }
}

/**
 * Click handler for one list row, written as a function type, that forwards the node's id to
 * onSelect.
 */
internal class AchievementRowSelect(
    private val onSelect: (String) -> Unit,
    private val node: CabinetNode,
) : () -> Unit {
    override fun invoke() {
        onSelect(node.id)
    }
}

/**
 * Node names shown in the list, the search buttons, the graph cards and the detail all go through
 * this. For secret nodes matchesAchievement accepts a query of question marks.
 */
fun nodeLabel(node: CabinetNode): String {
    return if (node.secret) "???????" else node.name
}

/**
 * Converts epoch milliseconds to day, abbreviated month and 24-hour time, using Russian month
 * names and Moscow time. A new formatter is built on each call.
 */
private fun formatCabinetTime(ms: Long): String {
    val formatter = DateTimeFormatter
        .ofPattern("d MMM HH:mm", Locale.forLanguageTag("ru-RU"))
        .withZone(ZoneId.of("Europe/Moscow"))
    return formatter.format(Instant.ofEpochMilli(ms))
}

private fun matchesAchievement(node: CabinetNode, query: String): Boolean {
    // Скрытые достижения находятся только по запросу из одних '?' или по началу слова «скрытое».
    if (node.secret) {
        // Example: "??" or "скр" matches a secret node, while an empty or whitespace query does
        // not. Searching by a secret node's real name or id finds nothing.
        val q = query.trim()
        return q.isNotEmpty() && (q.all { it == '?' } || "скрытое".startsWith(q, ignoreCase = true))
    }
    // Case-insensitive substring match of the trimmed query against name, description or id.
    // Callers skip this for a blank query, which would otherwise match everything.
    return listOf(node.name, node.description, node.id).any { it.contains(query.trim(), ignoreCase = true) }
}

// ── CabinetScreen.12 ─────

@Composable
private fun ColumnScope.AchievementDetailContent(n: CabinetNode, achievements: CabinetAchievements, onBack: (() -> Unit)?, onNode: (CabinetNode) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(nodeLabel(n), Modifier.weight(1f), color = HfColors.text, fontWeight = FontWeight.Bold)
        // The close button appears only when a callback is given: the graph overlay passes one,
        // the list view passes null.
        if (onBack != null) GhostButton("✕", onBack)
    }
    Text(n.categoryName, color = HfColors.muted)
    Spacer(Modifier.height(12.dp))
    // Secret nodes hide the description, and a blank description gets a placeholder.
    Text(if (n.secret) "Скрытое достижение" else n.description.ifBlank { "Описание пока отсутствует" }, color = HfColors.text)
    Spacer(Modifier.height(12.dp))
    Text(if (n.unlocked) "✓ Получено" else if (n.secret) "Скрыто" else "Не получено", color = if (n.unlocked) HfColors.mint else HfColors.gold)
    // Rarity is shown only for visible nodes. Any value other than "rare" and "legendary" reads as
    // common.
    if (!n.secret) Text("Редкость: " + when (n.rarity) { "rare" -> "Редкое"; "legendary" -> "Легендарное"; else -> "Обычное" }, color = HfColors.muted)
    // Prerequisites are resolved against every node, not only this category. Ids with no matching
    // node are dropped.
    val prerequisites = n.requiresIds.mapNotNull { id -> achievements.nodes.firstOrNull { it.id == id } }
    if (prerequisites.isNotEmpty()) {
        Spacer(Modifier.height(18.dp)); Text("Нужно сначала", color = HfColors.text, fontWeight = FontWeight.SemiBold)
        // Shows at most eight prerequisites, each marked by unlock state. Tapping one hands the
        // node to onNode, which in the graph switches to that node's category.
        prerequisites.take(8).forEach { node -> GhostButton((if (node.unlocked) "✓ " else "○ ") + nodeLabel(node), { onNode(node) }, Modifier.fillMaxWidth()) }
        if (prerequisites.size > 8) Text("Ещё ${prerequisites.size - 8} условий", color = HfColors.muted)
    }
    // Follow-ups come from the edges leaving this node. They are resolved the same way as
    // prerequisites and also capped at eight.
    val next = achievements.edges.filter { it.from == n.id }.mapNotNull { edge -> achievements.nodes.firstOrNull { it.id == edge.to } }
    if (next.isNotEmpty()) {
        Spacer(Modifier.height(18.dp)); Text("Открывает дальше", color = HfColors.text, fontWeight = FontWeight.SemiBold)
        next.take(8).forEach { node -> GhostButton(nodeLabel(node), { onNode(node) }, Modifier.fillMaxWidth()) }
        if (next.size > 8) Text("Ещё ${next.size - 8} достижений", color = HfColors.muted)
    }
}

// ── Achievement graph (CabinetScreenKt, .13, .14, CabinetScreenKt.2, graph closures) ─────

/**
 * Карта связей достижений категории: карточки по координатам узлов, рёбра требований,
 * перетаскивание и колесо — сдвиг и масштаб, мини-карта и карточка выбранного достижения.
 */
@Composable
private fun AchievementGraph(
    nodes: List<CabinetNode>,
    achievements: CabinetAchievements,
    query: String,
    selectedId: String?,
    reduceMotion: Boolean,
    onSelect: (String?) -> Unit,
    onOpenNode: (CabinetNode) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This early return is required, because minOf, maxOf and roots.first() below throw on an
    // empty list.
    if (nodes.isEmpty()) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("В этой категории пока нет достижений", color = HfColors.muted)
        }
        return
    }
    // Camera state: zoom and pan in dp, the viewport size recorded by the centring effect, and the
    // running animation job. Every camera change cancels that job first.
    val scope = rememberCoroutineScope()
    val zoom = remember { mutableFloatStateOf(1f) }
    val panX = remember { mutableFloatStateOf(0f) }
    val panY = remember { mutableFloatStateOf(0f) }
    val viewportWidth = remember { mutableFloatStateOf(0f) }
    val viewportHeight = remember { mutableFloatStateOf(0f) }
    val moveJob = remember { mutableStateOf<Job?>(null) }
    // Reset when the category's node list changes, so the first composition of a new category
    // centres the camera once.
    val centered = remember(nodes) { mutableStateOf(false) }
    // Graph bounds. The origin is subtracted from node coordinates so the leftmost and topmost
    // nodes sit at pan 0. contentWidth and contentHeight are the largest coordinates, not sizes.
    val originX = nodes.minOf { it.x }
    val originY = nodes.minOf { it.y }
    val contentWidth = nodes.maxOf { it.x }
    val contentHeight = nodes.maxOf { it.y }
    val unlockedIds = remember(achievements) { achievements.nodes.filter { it.unlocked }.map { it.id }.toSet() }
    val ids = nodes.map { it.id }.toSet()
    // Only edges with both ends in this category are drawn.
    val edges = achievements.edges.filter { it.from in ids && it.to in ids }
    // Edges touching the selection are highlighted, and their endpoints stay undimmed.
    val highlighted = edges.filter { it.from == selectedId || it.to == selectedId }
    val linkedIds = highlighted.flatMap { listOf(it.from, it.to) }.toSet()
    // Узлы без требований в категории соединяются пунктиром по порядку.
    val roots = nodes.filter { node -> edges.none { it.to == node.id } }.sortedWith(compareBy({ it.x }, { it.y }))
    // Consecutive pairs of the sorted roots, each drawn as a dashed link. Example: roots A, B and
    // C give A–B and B–C.
    val routes = roots.zipWithNext()

    // The wheel handler sits on the whole box, so zoom works over the cards as well as over the
    // canvas. Drag is attached only to the canvas below.
    BoxWithConstraints(
        modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = 0.18f))
            .pointerInput(nodes) { awaitPointerEventScope(AchievementGraphScrollZoom(moveJob, zoom, panX, panY)) }
    ) {
        // The viewport size in dp as plain floats, the same unit as pan and node positions.
        val width = maxWidth.value
        val height = maxHeight.value
        // Re-runs when the nodes or the viewport size change. It records the size every time but
        // centres only once per node list.
        LaunchedEffect(nodes, width, height, block = AchievementGraphInitialCenter(
            width, height, nodes, roots.first(), viewportWidth, viewportHeight, centered, selectedId,
            originX, originY, zoom, reduceMotion, scope, moveJob, panX, panY,
        ))
        // Re-centres on each new selection once the initial centring has happened.
        LaunchedEffect(selectedId, block = AchievementGraphCenterOnSelection(
            nodes, centered, selectedId, originX, originY, viewportWidth, zoom, viewportHeight, reduceMotion, scope,
            moveJob, panX, panY,
        ))
        // Screen position of every node at the current zoom and pan
        val positions = nodes.associate { node ->
            node.id to Offset(panX.floatValue + (node.x - originX) * zoom.floatValue, panY.floatValue + (node.y - originY) * zoom.floatValue)
        }
        // The canvas under the cards draws the grid, edges and root links from the positions
        // above, and turns drags into panning. Example: pan 100, zoom 1.5 and a node 40 right of
        // the origin put the card at x 160.
        Canvas(Modifier.fillMaxSize().pointerInput(nodes, AchievementGraphPanDrag(moveJob, panX, panY))) {
            drawGraphBackground(edges, routes, zoom.floatValue, panX.floatValue, panY.floatValue, positions, unlockedIds, highlighted, selectedId)
        }
        for (node in nodes) {
            val offset = positions[node.id] ?: continue
            // Only cards that are at least partly inside the viewport are composed
            if (offset.x > -188f * zoom.floatValue && offset.x < width && offset.y > -56f * zoom.floatValue && offset.y < height) {
                val selected = node.id == selectedId
                val matchesQuery = query.isNotBlank() && matchesAchievement(node, query)
                val available = !node.unlocked && !node.secret && node.requiresIds.all { it in unlockedIds }
                // Dimming applies only while something is selected. Nodes off the highlighted
                // edges fade unless they match the search.
                val dimmed = selectedId != null && node.id !in linkedIds && !selected && !matchesQuery
                // Tint priority: selection or search match, then unlocked, available, legendary
                // and visible, and finally the border colour. Example: a selected, locked,
                // legendary node is tinted mint.
                val tint = when {
                    selected || matchesQuery -> HfColors.mint
                    node.unlocked -> HfColors.mint.copy(alpha = 0.6f)
                    available -> HfColors.gold.copy(alpha = 0.75f)
                    node.rarity == "legendary" && !node.secret -> HfColors.auroraViolet
                    else -> HfColors.border
                }
                // Each card is placed at its dp offset and scaled from its top-left corner, so the
                // card's origin stays on its computed position at any zoom.
                HfTooltip(
                    if (node.secret) "Скрытое достижение" else node.description,
                    Modifier
                        .offset(offset.x.dp, offset.y.dp)
                        .graphicsLayer(scaleX = zoom.floatValue, scaleY = zoom.floatValue, transformOrigin = TransformOrigin(0f, 0f)),
                ) {
                    AchievementNodeCard(node, available, selected, dimmed, tint) { onSelect(it) }
                }
            }
        }
        // Control panel in the top-left corner: zoom out, the zoom percentage, zoom in, recentre,
        // and a legend.
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(12.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(HfColors.bg.copy(0.94f))
                .border(1.dp, HfColors.border, RoundedCornerShape(12.dp))
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                GhostButton("−", {
                    // Zoom out passes plain values and gets moveTo as a callback, while zoom in
                    // below takes the states directly. Both keep the viewport centre fixed.
                    zoomOutAchievementGraph(zoom.floatValue, viewportWidth.floatValue, viewportHeight.floatValue, panX.floatValue, panY.floatValue) { x, y, z ->
                        moveTo(reduceMotion, scope, zoom, moveJob, panX, panY, x, y, z)
                    }
                })
                // Example: a zoom of 1.2 shows "120%".
                Text((zoom.floatValue * 100f).roundToInt().toString() + "%", color = HfColors.muted)
                GhostButton("+", { snapZoomIn(reduceMotion, scope, zoom, viewportWidth, panX, viewportHeight, panY, moveJob) })
                GhostButton(if (selectedId == null) "К началу" else "К выбранному", {
                    // Without a selection this goes to the first root, the leftmost node with no
                    // incoming edge. centerOnSelected falls back to the first node if the id is
                    // not found.
                    centerOnSelected(nodes, selectedId ?: roots.first().id, originX, originY, zoom, viewportWidth, viewportHeight, reduceMotion, scope, moveJob, panX, panY)
                })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Text("● Получено", color = HfColors.mint, style = MaterialTheme.typography.labelSmall)
                Text("● Доступно", color = HfColors.gold, style = MaterialTheme.typography.labelSmall)
                Text("● Позже", color = HfColors.muted, style = MaterialTheme.typography.labelSmall)
            }
            Text("Пунктир — без требования", color = HfColors.muted, style = MaterialTheme.typography.labelSmall)
        }
        // Minimap world size is the graph's extent plus one card, and at least one card. Example:
        // x from 100 to 700 gives 700 − 100 + 188 = 788.
        val mapWidth = (contentWidth - originX + 188f).coerceAtLeast(188f)
        val mapHeight = (contentHeight - originY + 56f).coerceAtLeast(56f)
        // The minimap is hidden on narrow layouts while a node is selected
        if (selectedId == null || maxWidth >= 700.dp) {
            // The tap handler restarts when the nodes, zoom or viewport size change, so the world
            // and viewport sizes it holds stay current.
            Canvas(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(12.dp)
                    .size(188.dp, 112.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(HfColors.bg.copy(0.94f))
                    .border(1.dp, HfColors.border, RoundedCornerShape(10.dp))
                    .pointerInput(nodes, zoom.floatValue, width, height, block = AchievementMinimapTapNavigate(
                        mapWidth, mapHeight, width, height, zoom, reduceMotion, scope, moveJob, panX, panY,
                    )),
            ) {
                // Bounds are passed shifted by 5 units, and the selection is passed as an empty
                // string when none is chosen.
                drawGraph(nodes, originX - 5f, mapWidth, originY - 5f, mapHeight, selectedId.orEmpty(), panX, zoom, width, panY, height)
            }
        }
        val node = if (selectedId != null) achievements.nodes.firstOrNull { it.id == selectedId } else null
        if (node != null) {
            // Narrow layouts dock the detail card full-width at the bottom, capped at 220 dp.
            // Wider layouts place it top-right, at most 320 dp wide and 24 dp shorter than the
            // viewport.
            val narrow = maxWidth < 700.dp
            GlassCard(
                Modifier
                    .align(if (narrow) Alignment.BottomCenter else Alignment.TopEnd)
                    .padding(12.dp)
                    .then(
                        if (narrow) Modifier.fillMaxWidth().heightIn(max = 220.dp)
                        else Modifier.widthIn(max = 320.dp).heightIn(max = maxHeight - 24.dp)
                    )
                    .verticalScroll(rememberScrollState())
            ) {
                // Close clears the selection. Linked nodes go through onOpenNode, which can change
                // the category.
                AchievementDetailContent(node, achievements, { onSelect(null) }, onOpenNode)
            }
        }
    }
}

// ── CabinetScreenKt.2 ─────

private fun readZoom(state: MutableFloatState): Float = state.floatValue

/**
 * Thin read and write helpers over the float and job states used by moveTo and centerOn.
 */
private fun writeZoom(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun readPanX(state: MutableFloatState): Float = state.floatValue

private fun writePanX(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun readPanY(state: MutableFloatState): Float = state.floatValue

private fun writePanY(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun readWidth(state: MutableFloatState): Float = state.floatValue

private fun writeWidth(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun readHeight(state: MutableFloatState): Float = state.floatValue

private fun writeHeight(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun readJob(state: MutableState<Job?>): Job? = state.value

private fun writeJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

// moved from CabinetScreenKt.2
private fun moveTo(
    instant: Boolean,
    scope: CoroutineScope,
    zoom: MutableFloatState,
    job: MutableState<Job?>,
    panX: MutableFloatState,
    panY: MutableFloatState,
    targetX: Float,
    targetY: Float,
    targetZoom: Float = readZoom(zoom)
) {
    // Any running camera animation is cancelled first, so a new move replaces the old one instead
    // of competing with it.
    readJob(job)?.cancel()
    // Instant mode, used when motion is reduced, writes the target values directly and keeps no
    // job.
    if (instant) {
        writePanX(panX, targetX)
        writePanY(panY, targetY)
        writeZoom(zoom, targetZoom)
        return
    }
    // Start values are captured once, and each frame interpolates linearly from them by the eased
    // fraction. Example: a pan from 0 to 100 at fraction 0.5 writes 50.
    val startX = readPanX(panX)
    val startY = readPanY(panY)
    val startZoom = readZoom(zoom)
    // The launched job is stored so that the next move, drag or wheel event can cancel it. It runs
    // in the scope the caller passes in.
    writeJob(job, scope.launch {
        animate(
            0f,
            1f,
            animationSpec = tween(durationMillis = 280, easing = FastOutSlowInEasing)
        ) { value, _ ->
            writePanX(panX, startX + (targetX - startX) * value)
            writePanY(panY, startY + (targetY - startY) * value)
            writeZoom(zoom, startZoom + (targetZoom - startZoom) * value)
        }
    })
}

// Pans the view so the given node sits in the middle of the viewport, keeping the current zoom.
private fun centerOn(
    originX: Float,
    originY: Float,
    width: MutableFloatState,
    zoom: MutableFloatState,
    height: MutableFloatState,
    instant: Boolean,
    scope: CoroutineScope,
    job: MutableState<Job?>,
    panX: MutableFloatState,
    panY: MutableFloatState,
    node: CabinetNode?
) {
    // A null node means no move.
    node ?: return
    // The targets put the centre of the node's card at the viewport centre; 94 and 28 are half the
    // 188 by 56 dp card. Example: viewport 800 wide, zoom 1 and a node 200 right of the origin
    // give panX 400 − 294 = 106.
    moveTo(
        instant,
        scope,
        zoom,
        job,
        panX,
        panY,
        targetX = readWidth(width) / 2f - (node.x - originX + 94f) * readZoom(zoom),
        targetY = readHeight(height) / 2f - (node.y - originY + 28f) * readZoom(zoom)
    )
}

// ── CabinetScreen.13 ─────
private fun DrawScope.drawGraphBackground(
    edges: List<CabinetEdge>,
    nodeRoutes: List<Pair<CabinetNode, CabinetNode>>,
    graphScale: Float,
    graphX: Float,
    graphY: Float,
    positions: Map<String, Offset>,
    unlockedIds: Set<String>,
    highlightedEdges: List<CabinetEdge>,
    selectedId: String?,
) {
    // Background grid, shifted with the graph offset and wrapped into one tile.
    val tileSize = 80.dp.toPx() * graphScale
    // The positive modulo keeps the first grid line inside the first tile even for a negative pan.
    // Example at density 1 and zoom 1: pan −30 gives (−30 % 80 + 80) % 80 = 50.
    val offsetX = ((graphX.dp.toPx() % tileSize) + tileSize) % tileSize
    val offsetY = ((graphY.dp.toPx() % tileSize) + tileSize) % tileSize
    var vertical = offsetX
    while (vertical < size.width) {
        drawLine(
            color = HfColors.muted.copy(alpha = 0.055f),
            start = Offset(vertical, 0f),
            end = Offset(vertical, size.height),
        )
        vertical += tileSize
    }
    var horizontal = offsetY
    while (horizontal < size.height) {
        drawLine(
            color = HfColors.muted.copy(alpha = 0.055f),
            start = Offset(0f, horizontal),
            end = Offset(size.width, horizontal),
        )
        horizontal += tileSize
    }
    // Card size scaled by zoom, in the same dp units as the positions.
    val cardWidth = 188f * graphScale
    val cardHeight = 56f * graphScale

    for (edge in edges) {
        val fromPosition = positions[edge.from] ?: continue
        val toPosition = positions[edge.to] ?: continue
        // Edges run from the middle of the source card's right side to the middle of the target
        // card's left side. The dp values are converted to pixels only at this point.
        val startX = (fromPosition.x + cardWidth).dp.toPx()
        val startY = (fromPosition.y + cardHeight * 0.5f).dp.toPx()
        val endX = toPosition.x.dp.toPx()
        val endY = (toPosition.y + cardHeight * 0.5f).dp.toPx()
        // The horizontal control offset is 48% of the gap with a 24 dp floor, so even backward or
        // very short edges bend outward. Example: a 200 px gap gives 96 px handles.
        val arc = ((endX - startX) * 0.48f).coerceAtLeast(24.dp.toPx())
        val route = Path().apply {
            moveTo(startX, startY)
            cubicTo(
                startX + arc,
                startY,
                endX - arc,
                endY,
                endX,
                endY,
            )
        }
        // An edge counts as unlocked only when both of its ends are unlocked.
        val unlocked = edge.from in unlockedIds && edge.to in unlockedIds
        // Alpha is 0.95 when highlighted, 0.65 with nothing selected, and 0.42 for the remaining
        // edges while a node is selected; highlighted edges are also drawn thicker.
        val highlighted = edge in highlightedEdges
        drawPath(
            path = route,
            color = (if (unlocked) HfColors.mint else HfColors.auroraViolet).copy(
                alpha = if (highlighted) 0.95f else if (selectedId == null) 0.65f else 0.42f,
            ),
            style = Stroke(width = if (highlighted) 2.5f.dp.toPx() else 1.4f.dp.toPx()),
        )
    }
    // Dashed root links are drawn after the requirement edges, so they paint on top of them.
    for ((node, next) in nodeRoutes) {
        val fromPosition = positions[node.id] ?: continue
        val toPosition = positions[next.id] ?: continue
        val startX = (fromPosition.x + cardWidth).dp.toPx()
        val startY = (fromPosition.y + cardHeight * 0.5f).dp.toPx()
        val endX = toPosition.x.dp.toPx()
        val endY = (toPosition.y + cardHeight * 0.5f).dp.toPx()
        // Both control points sit at the horizontal midpoint, which gives an S-shaped link between
        // two roots at different heights.
        val midX = (startX + endX) / 2
        val route = Path().apply {
            moveTo(startX, startY)
            cubicTo(
                midX,
                startY,
                midX,
                endY,
                endX,
                endY,
            )
        }
        drawPath(
            path = route,
            color = HfColors.muted.copy(alpha = 0.35f),
            style = Stroke(
                width = 1.3f.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(
                    floatArrayOf(5.dp.toPx(), 5.dp.toPx()),
                ),
            ),
        )
    }
}

@Composable
private fun AchievementNodeCard(
    node: CabinetNode,
    isAvailable: Boolean,
    isSelected: Boolean,
    isDimmed: Boolean,
    tint: Color,
    onNodeClick: (String) -> Unit,
) {
    // The click lambda is remembered per callback and node, so the card keeps one handler while
    // both are unchanged.
    val click = remember(onNodeClick, node) { { onNodeClick(node.id) } }
    // The fixed 188 by 56 dp size is assumed by the graph's viewport culling, edge anchors,
    // centring offsets and minimap extent.
    Box(
        modifier =
            Modifier
                .size(188.dp, 56.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(
                    if (isSelected) HfColors.cardHover else HfColors.card.copy(alpha = if (isDimmed) 0.76f else 0.97f),
                ).border(
                    if (isSelected) 2.dp else 1.dp,
                    tint.copy(alpha = if (isDimmed) 0.55f else 1f),
                    RoundedCornerShape(12.dp),
                ).clickable(onClick = click)
                .padding(horizontal = 11.dp, vertical = 7.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                nodeLabel(node),
                color = if (isDimmed) HfColors.muted.copy(alpha = 0.6f) else HfColors.text,
                fontWeight =
                    if (node.unlocked || isSelected) {
                        FontWeight.SemiBold
                    } else {
                        FontWeight.Medium
                    },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Status text order: unlocked, then secret, then available, then later.
            Text(
                text =
                    when {
                        node.unlocked -> "✓ Получено"
                        node.secret -> "Скрыто"
                        isAvailable -> "● Доступно"
                        else -> "○ Позже"
                    },
                style = MaterialTheme.typography.labelSmall,
                color =
                    when {
                        // A dimmed card mutes its status colour whatever the status is.
                        isDimmed -> HfColors.muted.copy(alpha = 0.45f)
                        node.unlocked -> HfColors.mint
                        isAvailable -> HfColors.gold
                        else -> HfColors.muted
                    },
            )
        }
    }
}

// Zooms out around the viewport centre, keeping that point fixed on screen.
private fun zoomOutAchievementGraph(
    graphScale: Float,
    viewportWidth: Float,
    viewportHeight: Float,
    graphX: Float,
    graphY: Float,
    moveTo: (Float, Float, Float) -> Unit,
) {
    // Divides the zoom by 1.2 with a floor of 0.72, the same floor the wheel handler uses, and
    // rescales the pan about the viewport centre. Example: width 800, pan 0 and zoom 1 give zoom ≈
    // 0.833 and pan 400 − 400 × 0.833 ≈ 66.7.
    val nextScale = (graphScale / 1.2f).coerceAtLeast(0.72f)
    moveTo(
        (viewportWidth / 2f) - ((viewportWidth / 2f) - graphX) * nextScale / graphScale,
        (viewportHeight / 2f) - ((viewportHeight / 2f) - graphY) * nextScale / graphScale,
        nextScale,
    )
}

// ── CabinetScreen.14 ─────
// Zooms in by 20% (capped at 2x) while keeping the viewport center fixed.
fun snapZoomIn(
    animated: Boolean,
    scope: CoroutineScope,
    zoomState: MutableFloatState,
    width: MutableFloatState,
    panX: MutableFloatState,
    height: MutableFloatState,
    panY: MutableFloatState,
    job: MutableState<Job?>,
) {
    // Multiplies the zoom by 1.2 up to 2, so from 1.8 the next step is capped at 2 rather than
    // 2.16. Example: width 800, pan 0 and zoom 1 to 1.2 give target pan 400 − 400 × 1.2 = −80.
    val newZoom = (zoomState.floatValue * 1.2f).coerceAtMost(2f)
    val targetX = width.floatValue / 2f - (width.floatValue / 2f - panX.floatValue) * newZoom / zoomState.floatValue
    val targetY = height.floatValue / 2f - (height.floatValue / 2f - panY.floatValue) * newZoom / zoomState.floatValue
    // The first parameter is passed on as moveTo's instant flag; the graph passes reduceMotion to
    // it.
    moveTo(animated, scope, zoomState, job, panX, panY, targetX, targetY, newZoom)
}

// Centers on the selected node, falling back to the first node.
fun centerOnSelected(
    nodes: List<CabinetNode>,
    selectedId: String,
    originX: Float,
    originY: Float,
    zoomState: MutableFloatState,
    width: MutableFloatState,
    height: MutableFloatState,
    animated: Boolean,
    scope: CoroutineScope,
    job: MutableState<Job?>,
    panX: MutableFloatState,
    panY: MutableFloatState,
) {
    val node = nodes.firstOrNull { it.id == selectedId } ?: nodes.firstOrNull()
    centerOn(originX, originY, width, zoomState, height, animated, scope, job, panX, panY, node)
}

/**
 * Minimap position of a node: its offset from x0 and y0, plus 5, as a fraction of the world extent
 * times the canvas size. x0 and y0 arrive already shifted by 5.
 */
fun graphPosition(node: CabinetNode, x0: Float, xr: Float, y0: Float, yr: Float, size: Size) =
    Offset(
        ((node.x - x0 + 5f) / xr * size.width).toFloat(),
        ((node.y - y0 + 5f) / yr * size.height).toFloat(),
    )

// Minimap: every node as a dot, plus an outline of the currently visible area.
fun DrawScope.drawGraph(
    nodes: List<CabinetNode>,
    x0: Float,
    xr: Float,
    y0: Float,
    yr: Float,
    selectedId: String,
    panX: MutableFloatState,
    zoomState: MutableFloatState,
    width: Float,
    panY: MutableFloatState,
    height: Float,
) {
    // Dot colours: gold and larger for the selected node, mint for unlocked, muted otherwise.
    nodes.forEach { node ->
        val point = graphPosition(node, x0, xr, y0, yr, size)
        drawCircle(
            color = when {
                node.id == selectedId -> HfColors.Gold
                node.unlocked -> HfColors.Mint
                else -> HfColors.Muted
            },
            radius = if (node.id == selectedId) {
                3.5.dp.toPx()
            } else {
                1.8.dp.toPx()
            },
            center = point,
        )
    }
    // The viewport's left edge in graph units is −pan / zoom, and dividing by the world width maps
    // it onto the minimap. Example: pan −200, zoom 2, world 800 on a 188 px canvas gives 100 / 800
    // × 188 = 23.5 px.
    val visibleLeft = (-panX.floatValue / zoomState.floatValue / xr).toFloat() * size.width
    val visibleTop = (-panY.floatValue / zoomState.floatValue / yr).toFloat() * size.height
    // The rectangle's size is the viewport size in graph units, viewport / zoom, scaled the same
    // way.
    drawRect(
        color = HfColors.Mint.copy(alpha = 0.7f),
        topLeft = Offset(visibleLeft, visibleTop),
        size = Size(
            width / zoomState.floatValue / xr * size.width,
            height / zoomState.floatValue / yr * size.height,
        ),
        style = Stroke(width = 1.dp.toPx()),
    )
}

/**
 * Wheel zoom for the graph. Each scroll event zooms in by 12% or out by the reciprocal around the
 * cursor, clamped to 0.72–2.0.
 */
internal class AchievementGraphScrollZoom(
    private val moveJob: MutableState<Job?>,
    private val zoom: MutableFloatState,
    private val panX: MutableFloatState,
    private val panY: MutableFloatState,
) : suspend (AwaitPointerEventScope) -> Unit {
    // AwaitPointerEventScope only allows suspending on its own receiver, so the loop lives in a receiver lambda
    private val body: suspend AwaitPointerEventScope.() -> Unit = {
        while (true) {
            val event = awaitPointerEvent()
            val scroll = event.type == PointerEventType.Scroll
            if (scroll) {
                val change = event.changes.firstOrNull() ?: continue
                // 0.89285713 is 1 / 1.12, so one notch in and one notch out return to the starting
                // zoom unless a clamp intervened.
                val factor = if (change.scrollDelta.y < 0f) 1.12f else 0.89285713f
                // Stops any camera animation so it cannot overwrite the wheel change on its next
                // frame.
                moveJob.value?.cancel()
                val newScale = (zoom.floatValue * factor).coerceIn(0.72f, 2.0f)
                // Keep the point under the cursor fixed while zooming
                val focusX = change.position.x / density
                val focusY = change.position.y / density
                panX.floatValue = focusX - (focusX - panX.floatValue) * newScale / zoom.floatValue
                panY.floatValue = focusY - (focusY - panY.floatValue) * newScale / zoom.floatValue
                zoom.floatValue = newScale
                // Marks the scroll change as consumed for other pointer handlers.
                change.consume()
            }
        }
    }

    override suspend fun invoke(p1: AwaitPointerEventScope) {
        body.invoke(p1)
    }
}

/**
 * Effect body that records the viewport size and, once per node list, centres on the selected node
 * or else on the given start node.
 */
internal class AchievementGraphInitialCenter(
    private val width: Float,
    private val height: Float,
    private val nodes: List<CabinetNode>,
    private val startNode: CabinetNode,
    private val viewportWidth: MutableFloatState,
    private val viewportHeight: MutableFloatState,
    private val centered: MutableState<Boolean>,
    private val selectedId: String?,
    private val minX: Float,
    private val minY: Float,
    private val zoom: MutableFloatState,
    private val reduceMotion: Boolean,
    private val scope: CoroutineScope,
    private val moveJob: MutableState<Job?>,
    private val panX: MutableFloatState,
    private val panY: MutableFloatState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(effectScope: CoroutineScope) {
        viewportWidth.floatValue = width
        viewportHeight.floatValue = height
        // The centered flag makes centring happen once per node list. Later size changes update
        // viewportWidth and viewportHeight without moving the camera.
        if (!centered.value) {
            centered.value = true
            val target = nodes.firstOrNull { it.id == selectedId } ?: startNode
            centerOn(minX, minY, viewportWidth, zoom, viewportHeight, reduceMotion, scope, moveJob, panX, panY, target)
        }
    }
}

/**
 * Effect body run when selectedId changes. After the initial centring it moves to the newly
 * selected node if that node is in this category; a null or foreign id leaves the camera where it
 * is.
 */
internal class AchievementGraphCenterOnSelection(
    private val nodes: List<CabinetNode>,
    private val centered: MutableState<Boolean>,
    private val selectedId: String?,
    private val minX: Float,
    private val minY: Float,
    private val viewportWidth: MutableFloatState,
    private val zoom: MutableFloatState,
    private val viewportHeight: MutableFloatState,
    private val reduceMotion: Boolean,
    private val scope: CoroutineScope,
    private val moveJob: MutableState<Job?>,
    private val panX: MutableFloatState,
    private val panY: MutableFloatState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(effectScope: CoroutineScope) {
        // Before the initial centring this does nothing, because AchievementGraphInitialCenter
        // already targets the selected node.
        if (centered.value) {
            nodes.firstOrNull { it.id == selectedId }
                ?.let { centerOn(minX, minY, viewportWidth, zoom, viewportHeight, reduceMotion, scope, moveJob, panX, panY, it) }
        }
    }
}

/**
 * Drag handler on the graph canvas. Each drag delta is converted from pixels to dp and added to
 * the pan, after any camera animation is cancelled.
 */
internal class AchievementGraphPanDrag(
    private val moveJob: MutableState<Job?>,
    private val panX: MutableFloatState,
    private val panY: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { change, amount ->
            change.consume()
            moveJob.value?.cancel()
            panX.floatValue += amount.x / density
            panY.floatValue += amount.y / density
        }
    }
}

/**
 * Minimap tap handler that centres the main view on the tapped point at the current zoom.
 */
internal class AchievementMinimapTapNavigate(
    private val worldW: Float,
    private val worldH: Float,
    private val width: Float,
    private val height: Float,
    private val zoom: MutableFloatState,
    private val reduceMotion: Boolean,
    private val scope: CoroutineScope,
    private val moveJob: MutableState<Job?>,
    private val panX: MutableFloatState,
    private val panY: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The tap offset and size are both in pixels, so their ratio is a fraction of the minimap.
        // That fraction times world size and zoom gives the point's dp position, which is placed
        // at the viewport centre. Example: a tap at the middle of the map, world 800, zoom 1 and
        // viewport 1000 give panX 500 − 400 = 100.
        detectTapGestures { offset ->
            moveTo(
                reduceMotion,
                scope,
                zoom,
                moveJob,
                panX,
                panY,
                width / 2f - offset.x / size.width.toFloat() * worldW * zoom.floatValue,
                height / 2f - offset.y / size.height.toFloat() * worldH * zoom.floatValue,
            )
        }
    }
}
