/*
 * Renders the launcher's home screen. It collects many state flows from LauncherService, derives
 * one primary action with resolveHomeAction, and lays out the launch hero, a session or crash
 * banner, install progress, a status message, the friends card and a responsive grid of optional
 * info tiles. Effects tied to startup, sign-in, the instance list and the busy flag ask the
 * service to refresh readiness, the player profile and the modpack catalog. Tiles are collected as
 * composable lambdas that take a Modifier, so the grid decides their width and height. Private
 * helpers below draw the server tile, pick crash log lines and show install progress.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.auth.AccountType
import dev.dorravo.launcher.platform.ClipboardUtil
import dev.dorravo.launcher.platform.UrlOpener
import dev.dorravo.launcher.errors.ErrorFilter
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.ui.HomeActionState
import dev.dorravo.launcher.ui.resolveHomeAction
import dev.dorravo.launcher.ui.components.*
import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.HfRadius
import dev.dorravo.launcher.ui.theme.HfTone
import dev.dorravo.launcher.ui.theme.hfTextStyles
import dev.dorravo.launcher.update.ServerStatus
import kotlinx.coroutines.launch

/**
 * Drops the instance whose id is "default"; the rest count as modpacks. For example [default,
 * packA] gives [packA], so hasPack is true but multiplePacks is false.
 */
fun modpackInstances(instances: List<LauncherInstance>): List<LauncherInstance> =
    instances.filter { it.id != "default" }

/**
 * Navigation is left to the caller through the callbacks; onFriends defaults to a no-op, so the
 * friends card does nothing unless a handler is passed.
 */
@Composable
fun HomeScreen(
    service: LauncherService,
    onSignIn: () -> Unit,
    onChoosePack: () -> Unit,
    onBanner: () -> Unit,
    onFriends: () -> Unit = {},
) {
    val instances by service.instances.collectAsState()
    val cachedUpdates by service.cachedModpackUpdates.collectAsState()
    val scope = rememberCoroutineScope()
    val cfg by service.config.collectAsState()
    val account by service.accountStore.accountFlow().collectAsState()
    val isBusy by service.isBusy.collectAsState()
    val instanceOperationActive by service.instanceOperationActive.collectAsState()
    val busyCancelable by service.busyCancelable.collectAsState()
    val backgroundActivityCount by service.backgroundActivityCount.collectAsState()
    val gameProcess by service.gameProcess.collectAsState()
    val statusMessage by service.statusMessage.collectAsState()
    val serverStatus by service.serverStatus.collectAsState()
    val serverStatusRefreshing by service.serverStatusRefreshing.collectAsState()
    val newsItems by service.newsItems.collectAsState()
    val promoItem by service.promoItem.collectAsState()
    val playerProfile by service.playerProfile.collectAsState()
    val playerProfileLoading by service.playerProfileLoading.collectAsState()
    val playerProfileError by service.playerProfileError.collectAsState()
    val startup by service.startup.collectAsState()
    // Keyed on instances, so the filter runs again only when the instance list changes.
    val modpacks = remember(instances) { modpackInstances(instances) }
    // Recomputed only when modpacks or cfg.lastInstanceId change; other state read by
    // preferredLaunchInstance does not trigger recomputation here.
    val instance = remember(modpacks, cfg.lastInstanceId) { service.preferredLaunchInstance() }
    val readiness by service.readiness.collectAsState()
    val strings = appStrings()
    // Only a HORIZON account counts as signed in; a null account or any other type gives false.
    // This hides the profile tile and skips profile refresh and prewarm.
    val isHorizon = account?.type == AccountType.HORIZON
    // Picks the first cached update that has an update and belongs to the preferred instance's
    // source pack. Updates for other packs don't change the action to UPDATE but still appear in
    // the updates tile.
    val updateTarget = cachedUpdates.firstOrNull { it.hasUpdate && it.pack.id == instance.sourcePackId }?.pack
    // A null process counts as not running.
    val running = gameProcess?.running == true
    // The single result drives both the hero's displayed state and the branch taken by
    // launchOrOpen, so the two always agree.
    val action = resolveHomeAction(
        authenticated = isHorizon,
        hasPack = modpacks.isNotEmpty(),
        runtimeReady = readiness.isReady,
        hasUpdate = updateTarget != null,
        busy = isBusy,
        gameRunning = running,
    )
    val startupDone = startup.isDone
    // Keyed on startupDone and isHorizon, so it runs again when startup finishes or the sign-in
    // state changes. Nothing is refreshed before startup is done, and the profile refresh and
    // prewarm run only for a signed-in account.
    LaunchedEffect(startupDone, isHorizon) {
        if (startupDone) {
            service.refreshReadiness()
            if (isHorizon) {
                service.refreshPlayerProfile()
                service.startBackgroundPrewarm()
            }
        }
    }
    // Readiness is also rechecked on every change to the instance list, since adding or removing a
    // pack can change it.
    LaunchedEffect(instances) { service.refreshReadiness() }
    // Runs when the service becomes idle after startup and again each time isBusy flips, but skips
    // the refresh while the catalog is still fresh. Ignorable errors are swallowed; any other
    // error goes to reportError under a fixed label instead of crashing the effect.
    LaunchedEffect(isBusy, startupDone) {
        if (!isBusy && startupDone && !service.isModpackCatalogFresh()) {
            try {
                service.refreshModpackCatalog()
            } catch (t: Throwable) {
                if (!ErrorFilter.isIgnorable(t)) service.reportError("Check modpack updates", t)
            }
        }
    }
    // Unlike updateTarget, this keeps updates for every pack, not just the preferred one.
    val modpackUpdates = cachedUpdates.filter { it.hasUpdate }
    val serverAddr = cfg.gameServer.address()
    // Any one of these shows the progress panel and hides the status card. For example, a
    // background activity count of 1 shows progress even when isBusy is false.
    val installing = isBusy || instanceOperationActive || readiness.isBlocked || backgroundActivityCount > 0
    val multiplePacks = modpacks.size > 1
    val autoConnectOn = cfg.gameServer.autoConnect

    // UPDATE does nothing if updateTarget is null; BUSY and RUNNING do nothing, so pressing the
    // hero button then has no effect.
    val launchOrOpen: () -> Unit = {
        when (action) {
            HomeActionState.SIGN_IN -> onSignIn()
            HomeActionState.CHOOSE_PACK -> onChoosePack()
            HomeActionState.UPDATE -> updateTarget?.let { service.installRemotePackAsync(it) }
            HomeActionState.PREPARE, HomeActionState.PLAY -> service.launchPreferredAsync()
            HomeActionState.BUSY, HomeActionState.RUNNING -> Unit
        }
    }
    // Hands the game directory path to UrlOpener as a plain string.
    val openFolder: () -> Unit = { UrlOpener.open(instance.gameDir.toString()) }

    // The order of add calls is the display order: the server tile always comes first, then the
    // profile, news, promo and updates tiles when their conditions hold. Each lambda applies the
    // Modifier passed in by the grid row.
    val tiles = buildList<@Composable (Modifier) -> Unit> {
        add { mod ->
            ServerTile(
                status = serverStatus,
                address = serverAddr,
                refreshing = serverStatusRefreshing,
                modifier = mod,
            )
        }
        if (isHorizon) {
            add { mod ->
                PassSummaryCard(
                    snapshot = playerProfile,
                    loading = playerProfileLoading,
                    error = playerProfileError,
                    baseUrl = cfg.websiteUrl,
                    onRetry = { scope.launch { service.refreshPlayerProfile(force = true) } },
                    modifier = mod,
                )
            }
        }
        if (newsItems.isNotEmpty()) {
            add { mod ->
                GlassCard(mod) {
                    HfEyebrow(strings.whatsNewTitle)
                    Spacer(Modifier.height(8.dp))
                    // Shows at most three news items. Dividers go only between items, so three
                    // items get dividers after indexes 0 and 1 and none after the last.
                    val shown = newsItems.take(3)
                    shown.forEachIndexed { index, n ->
                        Column(
                            Modifier.fillMaxWidth()
                                .clip(HfRadius.small)
                                .hfHandCursor()
                                .clickable { UrlOpener.open(n.url) }
                                .padding(vertical = 5.dp),
                        ) {
                            Text(
                                n.title,
                                color = HfColors.text,
                                style = MaterialTheme.typography.titleSmall,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The date line is left out when the date is blank, which leaves no
                            // empty text row.
                            if (n.date.isNotBlank()) {
                                Text(
                                    n.date,
                                    color = HfColors.muted,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                        if (index < shown.lastIndex) {
                            HorizontalDivider(Modifier.padding(vertical = 3.dp), color = HfColors.hairline)
                        }
                    }
                }
            }
        }
        // The promo tile appears only with a non-blank title and a non-blank CTA URL. The click
        // starts tracking in a coroutine and opens the URL right away without waiting for tracking
        // to finish.
        promoItem?.let { promo ->
            if (promo.title.isNotBlank() && !promo.ctaUrl.isNullOrBlank()) {
                add { mod ->
                    GlassCard(mod, tone = HfTone.Warning, onClick = {
                        scope.launch { service.trackPromoClick(promo) }
                        UrlOpener.open(promo.ctaUrl)
                    }) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            HfIconTile(HfIcons.autoAwesome, tone = HfTone.Warning)
                            Text(promo.title, modifier = Modifier.weight(1f), color = HfColors.text, style = MaterialTheme.typography.titleSmall)
                            Icon(HfIcons.openInNew, contentDescription = null, modifier = Modifier.size(16.dp), tint = HfColors.muted)
                        }
                        if (promo.description.isNotBlank()) {
                            Spacer(Modifier.height(8.dp))
                            Text(promo.description, color = HfColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
        if (modpackUpdates.isNotEmpty()) {
            add { mod ->
                GlassCard(mod, tone = HfTone.Warning) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        HfIconTile(HfIcons.upgrade, tone = HfTone.Warning)
                        // The summary text gets the number of packs with updates; the line below
                        // lists their names separated by commas.
                        Text(strings.packUpdatesSummary(modpackUpdates.size), modifier = Modifier.weight(1f), color = HfColors.text, style = MaterialTheme.typography.titleSmall)
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(modpackUpdates.joinToString(", ") { it.pack.name }, color = HfColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(10.dp))
                    // Reuses onChoosePack, so the button leads to the same pack picker as the
                    // hero's all-packs action.
                    GhostButton(strings.packUpdatesOpenPacks, onChoosePack, leading = HfIcons.upgrade)
                }
            }
        }
    }

    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // isPrimaryPack is true when there are zero or one modpacks.
            HomeLaunchHero(
                instance = instance,
                autoConnectTarget = serverAddr,
                serverStatus = serverStatus,
                compact = false,
                account = account,
                isPrimaryPack = !multiplePacks,
                autoConnect = autoConnectOn,
                state = action,
                onPlay = launchOrOpen,
                onOpenFolder = openFolder,
                onAccountClick = onSignIn,
                onAllPacks = onChoosePack,
                modifier = Modifier.fillMaxWidth(),
            )
            // The banner shows whenever a process exists, running or finished; crash log lines,
            // the diagnostics copy and the logs link are added only for a crash.
            gameProcess?.let { proc ->
                // A crash is a finished process with a non-zero exit code that the user did not stop.
                val crashed = !proc.running && proc.exitCode != null && proc.exitCode != 0 && !proc.stoppedByUser
                // HomeCrashLines is composable and called only when crashed, so liveLog is
                // collected only while a crash banner is shown.
                val crashLines = if (crashed) HomeCrashLines(service) else emptyList()
                GameSessionBanner(
                    session = proc,
                    onStop = { service.stopGame() },
                    modifier = Modifier.fillMaxWidth(),
                    logLines = crashLines,
                    onCopyDiagnostics = if (crashed) ({ ClipboardUtil.copy(service.buildDiagnosticsReport()) }) else null,
                    onOpenLogs = if (crashed) onBanner else null,
                )
            }
            if (installing) {
                HomeInstallProgress(service = service, showCancel = busyCancelable, modifier = Modifier.fillMaxWidth())
            }
            // The status card shows only with no install progress and no game process, and not
            // when the message contains the localized pack-installed marker, matched without
            // regard to case.
            if (statusMessage.isNotBlank() && !installing && gameProcess == null &&
                !statusMessage.contains(strings.packInstalledMarker, ignoreCase = true)) {
                GlassCard(Modifier.fillMaxWidth(), tone = HfTone.Accent) {
                    Text(statusMessage, color = HfColors.text, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        FriendsOnlineCard(onOpen = onFriends)

        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Width breakpoints: 1120dp or more gives 3 columns, 720dp up to 1120dp gives 2, and
            // anything narrower gives 1. For example, 900dp gives 2 columns.
            val wide = maxWidth >= 720.dp
            val cols = when {
                maxWidth >= 1120.dp -> 3
                wide -> 2
                else -> 1
            }

            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // For example, five tiles at 2 columns form rows of 2, 2 and 1, and the last row
                // gets one spacer. The row's IntrinsicSize.Max height together with fillMaxHeight
                // stretches every tile to the height of the tallest tile in its row.
                tiles.chunked(cols).forEach { rowTiles ->
                    Row(
                        Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        rowTiles.forEach { tile ->
                            tile(Modifier.weight(1f).fillMaxHeight())
                        }
                        // Pad short rows so tiles keep the same width.
                        repeat(cols - rowTiles.size) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

// ---------- server status ----------

@Composable
private fun ServerTile(
    status: ServerStatus,
    address: String,
    refreshing: Boolean,
    modifier: Modifier = Modifier,
) {
    val strings = appStrings()
    // Falls back to the configured server address when the status carries no host.
    val host = status.host.ifBlank { address }
    GlassCard(modifier) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            HfEyebrow(strings.homeServerTile, modifier = Modifier.weight(1f))
            // The dot stays mint while a refresh is running, so a pending check is not shown in
            // red as offline.
            val dot = when {
                status.online -> HfColors.mint
                refreshing -> HfColors.mint
                else -> HfColors.danger
            }
            HfStatusDot(color = dot)
        }
        Spacer(Modifier.height(6.dp))
        if (status.online) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
                Text(
                    "${status.players.online}",
                    color = HfColors.text,
                    style = hfTextStyles().stat,
                )
                // The max count and the progress bar appear only when max is positive, which also
                // keeps the division below away from zero. For example, 12 online of 40 gives 0.3.
                if (status.players.max > 0) {
                    Text(
                        "/ ${status.players.max}",
                        color = HfColors.muted,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(bottom = 2.dp),
                    )
                }
            }
            Text(strings.homePlayersOnline, color = HfColors.muted, style = MaterialTheme.typography.labelMedium)
            if (status.players.max > 0) {
                Spacer(Modifier.height(10.dp))
                HfLinearProgress(
                    progress = status.players.online.toFloat() / status.players.max.toFloat(),
                    height = 6.dp,
                )
            }
        } else {
            // Shows an ellipsis while refreshing, and the offline label in danger color otherwise.
            Text(
                if (refreshing) "…" else strings.homeServerOfflineShort,
                color = if (refreshing) HfColors.muted else HfColors.danger,
                style = hfTextStyles().stat,
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                host,
                modifier = Modifier.weight(1f, fill = false),
                color = HfColors.textSecondary,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val p = status.latency
            // The badge needs a known, positive latency and an online server. Under 80 it uses the
            // Accent tone, otherwise Warning: for example 45 gives Accent and 120 gives Warning.
            if (p != null && status.online && p > 0) {
                HfBadge(strings.homePingLabel(p), tone = if (p < 80) HfTone.Accent else HfTone.Warning)
            }
        }
        // The MOTD is trimmed first, so one made only of whitespace counts as empty and is hidden.
        val motd = status.motd.trim()
        if (status.online && motd.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(motd, color = HfColors.muted, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun HomeCrashLines(service: LauncherService): List<String> {
    // Collecting liveLog recomposes the banner as new log lines arrive, so the snippet stays
    // current.
    val log by service.liveLog.collectAsState()
    return crashSnippetLines(log)
}

// Takes the newest error/warning lines and returns them in log order.
private fun crashSnippetLines(log: List<String>, limit: Int = 8): List<String> =
    log.asReversed()
        .asSequence()
        .filter { line ->
            line.contains("[ERROR]", ignoreCase = true) ||
                line.contains(" ERROR ", ignoreCase = true) ||
                line.contains("Exception", ignoreCase = true) ||
                line.contains("Error:", ignoreCase = true) ||
                line.contains("[WARN", ignoreCase = true) ||
                line.contains(" WARNING ", ignoreCase = true)
        }
        .take(limit)
        .toList()
        .asReversed()

/**
 * Values from the current instance operation win. Without one, the panel falls back to the
 * service-wide progress and status message and shows no subtitle. Cancel is offered only when
 * showCancel is true.
 */
@Composable
private fun HomeInstallProgress(service: LauncherService, showCancel: Boolean, modifier: Modifier = Modifier) {
    val operation by service.instanceOperation.collectAsState()
    val serviceProgress by service.progress.collectAsState()
    val statusMessage by service.statusMessage.collectAsState()
    val title = operation?.headline ?: statusMessage
    val progress = operation?.progress ?: serviceProgress
    val subtitle = operation?.phase
    InstallProgressPanel(
        title = title,
        progress = progress,
        true,
        modifier = modifier,
        onCancel = if (showCancel) ({ service.cancelBusyOperation() }) else null,
        subtitle = subtitle,
    )
}
