/*
 * Shows the packs tab and picks one of four views: the Modrinth modpack catalog, the Modrinth
 * content browser for one instance, an instance's detail screen or the default list. PacksScreen
 * keeps which view is open as remembered ids and a flag, and passes PacksListContent callbacks
 * that set them. PacksListContent collects the service's flows (manifest, updates, install queue,
 * running operation, game process). It builds one lazy list from installed instances and catalog
 * packs that are not installed yet, plus dialogs for create, edit, delete and Modrinth update.
 * reloadCatalog refreshes the server catalog and sets the shared error flag that the list reads.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.modrinth.ModrinthVersionDetail
import dev.dorravo.launcher.ui.components.CreateInstanceDialog
import dev.dorravo.launcher.ui.components.EditInstanceDialog
import dev.dorravo.launcher.ui.components.GameSessionBanner
import dev.dorravo.launcher.ui.components.GhostButton
import dev.dorravo.launcher.ui.components.GlassCard
import dev.dorravo.launcher.ui.components.GlassDialog
import dev.dorravo.launcher.ui.components.GlowButton
import dev.dorravo.launcher.ui.components.HfBadge
import dev.dorravo.launcher.ui.components.HfIcons
import dev.dorravo.launcher.ui.components.HfPageHeader
import dev.dorravo.launcher.ui.components.HfSearchField
import dev.dorravo.launcher.ui.components.IconGhostButton
import dev.dorravo.launcher.ui.components.InstallProgressPanel
import dev.dorravo.launcher.ui.components.LoaderIcon
import dev.dorravo.launcher.ui.components.PackCover
import dev.dorravo.launcher.ui.components.ReadinessIndicator
import dev.dorravo.launcher.ui.i18n.AppStrings
import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.HfTone
import dev.dorravo.launcher.update.RemoteModpack
import kotlinx.coroutines.launch

/**
 * Вкладка «Сборки»: список установленных сборок и каталог сервера; из неё открываются
 * карточка сборки, каталог Modrinth для добавления содержимого и каталог модпаков Modrinth.
 */
@Composable
fun PacksScreen(service: LauncherService, onOpenAccount: () -> Unit, modifier: Modifier = Modifier) {
    // Collected once here and passed down, so the list, detail and browse views all see the same
    // instance list.
    val instances = service.instances.collectAsState()
    // Kept as a MutableState object rather than a delegated var, because the reload callable gets
    // the object itself and the list reads its value.
    val catalogError = remember { mutableStateOf(false) }
    var selectedInstanceId by remember { mutableStateOf<String?>(null) }
    var browseInstanceId by remember { mutableStateOf<String?>(null) }
    var showModrinthPacks by remember { mutableStateOf(false) }
    // Keyed on service only, so the same callable survives recompositions; it holds the instances
    // state and the error flag, not their current values.
    val reloadCatalog: suspend (Boolean) -> Unit = remember(service) {
        CatalogReload(service, instances, catalogError)
    }
    // Looked up by id on every recomposition: if the instance leaves the list, for example after
    // deletion, selected becomes null and the list shows again even though the id is still set.
    val selected = instances.value.firstOrNull { it.id == selectedInstanceId }
    val browsing = instances.value.firstOrNull { it.id == browseInstanceId }

    Box(modifier) {
        // The order decides which view wins when several are set. Example: on the detail screen
        // onAddContent sets browseInstanceId while selectedInstanceId stays set, so the browser
        // shows; its onBack clears only browseInstanceId, and the detail screen returns.
        when {
            showModrinthPacks -> ModrinthPacksCatalog(
                service = service,
                onBack = { showModrinthPacks = false },
                modifier = Modifier.fillMaxSize(),
            )
            browsing != null -> ModrinthBrowseScreen(
                service = service,
                instance = browsing,
                onBack = { browseInstanceId = null },
                modifier = Modifier.fillMaxSize(),
            )
            selected != null -> PackDetailScreen(
                service = service,
                instance = selected,
                onBack = { selectedInstanceId = null },
                onAddContent = { browseInstanceId = selected.id },
                onOpenAccount = onOpenAccount,
                modifier = Modifier.fillMaxSize(),
            )
            else -> PacksListContent(
                service = service,
                instances = instances.value,
                catalogError = catalogError.value,
                selectedInstanceId = selectedInstanceId,
                onSelectInstance = { selectedInstanceId = it },
                onOpenModrinthPacks = { showModrinthPacks = true },
                onOpenAccount = onOpenAccount,
                reloadCatalog = reloadCatalog,
            )
        }
    }
}

/** Перечитать каталог сборок сервера; [catalogError] — каталог не загрузился и в кэше его нет. */
internal suspend fun reloadCatalog(
    service: LauncherService,
    instances: State<List<LauncherInstance>>,
    catalogError: MutableState<Boolean>,
    force: Boolean,
) {
    val result = service.refreshModpackCatalog(instances.value, force)
    // Error only when the refresh failed and no manifest is cached. Example: offline with a
    // manifest cached earlier gives false and the cached packs stay listed; offline with nothing
    // cached gives true and the warning card.
    catalogError.value = result.isFailure && service.cachedModpackManifest.value == null
    // Any exception from the Modrinth update check is swallowed, so it cannot change the catalog
    // result set above.
    runCatching { service.refreshModrinthPackUpdates() }
}

/** Запуск сборки; без входа в аккаунт — переход на вкладку аккаунта. */
internal fun launchOrSignIn(service: LauncherService, instance: LauncherInstance, onOpenAccount: () -> Unit) {
    // Without a server session the game is not started, and the caller's navigation to the account
    // tab runs instead.
    if (service.isServerAuthenticated()) service.launchInstanceAsync(instance) else onOpenAccount()
}

/**
 * Builds the list view; dialog and refresh state live here, while the selected instance stays with
 * the caller through selectedInstanceId and onSelectInstance.
 */
@Composable
private fun PacksListContent(
    service: LauncherService,
    instances: List<LauncherInstance>,
    catalogError: Boolean,
    selectedInstanceId: String?,
    onSelectInstance: (String?) -> Unit,
    onOpenModrinthPacks: () -> Unit,
    onOpenAccount: () -> Unit,
    reloadCatalog: suspend (openOnLatest: Boolean) -> Unit,
) {
    val strings = appStrings()
    val scope = rememberCoroutineScope()
    // Each collectAsState subscribes to a service flow, so a new manifest, queue entry, progress
    // step or game exit recomposes the list.
    val manifest by service.cachedModpackManifest.collectAsState()
    val siteUpdates by service.cachedModpackUpdates.collectAsState()
    val modrinthUpdates by service.modrinthPackUpdates.collectAsState()
    val queue by service.packInstallQueueEntries.collectAsState()
    val operation by service.instanceOperation.collectAsState()
    val gameProcess by service.gameProcess.collectAsState()
    val readiness by service.readiness.collectAsState()
    val config by service.config.collectAsState()
    var catalogRefreshing by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var creating by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<LauncherInstance?>(null) }
    var deleting by remember { mutableStateOf<LauncherInstance?>(null) }
    // Non-null opens the Modrinth update confirmation dialog; it pairs the instance with the
    // version it would move to.
    var modrinthUpdate by remember { mutableStateOf<Pair<LauncherInstance, ModrinthVersionDetail>?>(null) }

    // Keyed on Unit, so it runs once each time the list enters composition and reloads only when
    // the service reports the catalog as not fresh.
    LaunchedEffect(Unit) {
        if (!service.isModpackCatalogFresh()) {
            StaleCatalogReload(reloadCatalog).invoke(this)
        }
    }
    // Сборка с Modrinth после установки или обновления: заново проверить её обновления
    LaunchedEffect(instances.map { it.modrinthVersionId }) {
        runCatching { service.refreshModrinthPackUpdates() }
    }

    // Recomputed only when the instance list or the configured last instance changes; any
    // exception from preferredLaunchInstance gives null, and then no card is marked primary.
    val primaryId = remember(instances, config.lastInstanceId) { runCatching { service.preferredLaunchInstance().id }.getOrNull() }
    // A blank query shows every instance; otherwise the trimmed query is matched
    // case-insensitively anywhere in the name. Example: "  sky " matches "SkyBlock".
    val shown = instances.filter { query.isBlank() || it.name.contains(query.trim(), ignoreCase = true) }
    // Packs already installed through sourcePackId are dropped from the catalog section, so a pack
    // is listed either as installed or as installable.
    val installedPackIds = instances.mapNotNull { it.sourcePackId }.toSet()
    val catalogPacks = manifest?.packs.orEmpty().filter { it.id !in installedPackIds }

    // Both sections share one lazy list, so item keys must be unique across them.
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item(content = PacksScreenLambdas.listSpacer)
        item {
            HfPageHeader(
                title = strings.packsTitle,
                subtitle = strings.packsSubtitle,
            ) {
                GhostButton(
                    text = strings.refreshCatalog,
                    onClick = {
                        scope.launch(
                            block = CatalogRefresh({ catalogRefreshing = it }, reloadCatalog),
                        )
                    },
                    loading = catalogRefreshing,
                    icon = HfIcons.refresh,
                )
                GhostButton(text = strings.modrinthPacksTab, onClick = onOpenModrinthPacks, icon = HfIcons.layers)
                GlowButton(text = strings.createInstanceButton, onClick = { creating = true }, icon = HfIcons.add)
            }
        }
        item { ReadinessIndicator(readiness, strings) }
        gameProcess?.let { proc ->
            item {
                GameSessionBanner(session = proc, onStop = { service.stopGame() }, modifier = Modifier.fillMaxWidth())
            }
        }
        operation?.let { op ->
            item {
                InstallProgressPanel(
                    title = op.headline,
                    progress = op.progress,
                    active = true,
                    modifier = Modifier.fillMaxWidth(),
                    subtitle = op.phase,
                )
            }
        }
        item {
            HfSearchField(query = query, onQueryChange = { query = it }, placeholder = strings.searchPacks, fillWidth = true)
        }
        item { SectionTitle(strings.installedSection) }
        // The empty text shows both when there are no instances and when the search matches none.
        if (shown.isEmpty()) {
            item { Text(strings.noPacksInstalled, color = HfColors.muted, style = MaterialTheme.typography.bodyMedium) }
        }
        items(shown, key = { it.id }) { instance ->
            val siteUpdate = siteUpdates.firstOrNull { it.pack.id == instance.sourcePackId && it.hasUpdate }?.pack
            InstanceCard(
                instance = instance,
                strings = strings,
                primary = primaryId == instance.id,
                busy = operation?.instanceId == instance.id,
                running = gameProcess?.running == true && gameProcess?.instanceId == instance.id,
                updateLabel = siteUpdate?.version ?: modrinthUpdates[instance.id]?.versionNumber,
                onOpen = { onSelectInstance(instance.id) },
                onPlay = { launchOrSignIn(service, instance, onOpenAccount) },
                onUpdate = {
                    val mrUpdate = modrinthUpdates[instance.id]
                    when {
                        siteUpdate != null -> service.installRemotePackAsync(siteUpdate)
                        mrUpdate != null -> modrinthUpdate = instance to mrUpdate
                    }
                },
                onMakePrimary = { service.setPrimaryInstance(instance.id) },
                onEdit = { editing = instance },
                onDelete = { deleting = instance },
            )
        }
        item { SectionTitle(strings.catalogSection) }
        when {
            // Checked in order: load error, then no manifest yet, then a manifest without packs.
            // The pack items below render from catalogPacks regardless, which is empty while
            // manifest is null.
            catalogError -> item {
                GlassCard(Modifier.fillMaxWidth(), tone = HfTone.Warning) {
                    Text(strings.catalogUnavailable, color = HfColors.text, fontWeight = FontWeight.SemiBold)
                    Text(strings.catalogErrorHint, color = HfColors.muted, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    GhostButton(strings.retry) {
                        scope.launch(block = CatalogRetry(reloadCatalog))
                    }
                }
            }
            manifest == null -> item { Text(strings.catalogLoading, color = HfColors.muted) }
            manifest?.packs.isNullOrEmpty() -> item {
                Column {
                    Text(strings.catalogEmpty, color = HfColors.muted)
                    Text(strings.catalogEmptyHint, color = HfColors.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // The prefix keeps these keys apart from the instance ids used above; a duplicate key in
        // one LazyColumn throws. Example: an instance and a pack both with id "vanilla" get keys
        // "vanilla" and "catalog:vanilla".
        items(catalogPacks, key = { "catalog:" + it.id }) { pack ->
            val queued = queue.firstOrNull { it.packId == pack.id }
            CatalogPackCard(pack, strings, queued != null, queued?.active == true) {
                // A waiting entry is removed from the queue; otherwise the install starts. An
                // active entry cannot reach this, because the card disables its button while
                // installing.
                if (queued != null && !queued.active) service.removeQueuedPackInstall(pack.id) else service.installRemotePackAsync(pack)
            }
        }
        item(content = PacksScreenLambdas.listSpacer)
    }

    // Dialogs follow the LazyColumn, so they are composed over the list whenever their state is
    // set; each closes on dismiss and on save.
    if (creating) {
        CreateInstanceDialog(service = service, tag = "packs", onDismiss = { creating = false }, onSaved = { creating = false })
    }
    editing?.let { target ->
        EditInstanceDialog(service = service, tag = "packs", instance = target, onDismiss = { editing = null }, onSaved = { editing = null })
    }
    deleting?.let { target ->
        GlassDialog(
            title = strings.deletePackTitle,
            onDismiss = { deleting = null },
            confirmLabel = strings.deletePackConfirm,
            onConfirm = {
                deleting = null
                scope.launch(block = InstanceDeletion(service, target, selectedInstanceId, onSelectInstance))
            },
            destructive = true,
        ) {
            Text(strings.deletePackBody(target.name), color = HfColors.text)
        }
    }
    modrinthUpdate?.let { (target, version) ->
        GlassDialog(
            title = strings.packUpdateTitle(target.name, version.versionNumber ?: version.id),
            onDismiss = { modrinthUpdate = null },
            confirmLabel = strings.packUpdateButton,
            onConfirm = {
                modrinthUpdate = null
                service.updateModrinthPackAsync(target, version)
            },
        ) {
            Text(strings.packUpdateHint, color = HfColors.muted)
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 8.dp),
        color = HfColors.text,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleSmall,
    )
}

/**
 * Lays out one installed instance (cover, name with badges, loader line and action buttons); it
 * keeps no state and reports every action through its callbacks.
 */
@Composable
private fun InstanceCard(
    instance: LauncherInstance,
    strings: AppStrings,
    primary: Boolean,
    busy: Boolean,
    running: Boolean,
    updateLabel: String?,
    onOpen: () -> Unit,
    onPlay: () -> Unit,
    onUpdate: () -> Unit,
    onMakePrimary: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    GlassCard(Modifier.fillMaxWidth(), onClick = onOpen) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // An instance from a server pack uses the pack id as seed, the same seed
            // CatalogPackCard uses for that pack.
            PackCover(seed = instance.sourcePackId ?: instance.id, modifier = Modifier.size(52.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        instance.name,
                        color = HfColors.text,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (primary) HfBadge(strings.primaryPackChip, tone = HfTone.Accent)
                    if (updateLabel != null) HfBadge(strings.updateAvailableBadge, tone = HfTone.Warning)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    LoaderIcon(instance.resolvedLoaderType(), instance.loaderVersion.orEmpty(), null, size = 16.dp)
                    // listOfNotNull drops missing parts before joining, so an instance without
                    // installedPackVersion shows only mc version, loader name and loader version.
                    Text(
                        listOfNotNull(
                            instance.mcVersion,
                            instance.resolvedLoaderType().displayName(),
                            instance.loaderVersion,
                            instance.installedPackVersion,
                        ).joinToString(" · "),
                        color = HfColors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            if (updateLabel != null) GhostButton(text = strings.update, onClick = onUpdate, icon = HfIcons.upgrade)
            GhostButton(text = strings.packContents, onClick = onOpen, icon = HfIcons.inventory2)
            if (!primary) IconGhostButton(icon = HfIcons.star, label = strings.makePrimary, onClick = onMakePrimary)
            // Editing is offered only when neither a server pack nor a Modrinth project stands
            // behind the instance.
            if (instance.sourcePackId == null && instance.modrinthProjectId == null) {
                IconGhostButton(icon = HfIcons.settings, label = strings.editInstanceButton, onClick = onEdit)
            }
            // Delete and Play share one guard: disabled while an operation runs on this instance
            // or its game is running.
            IconGhostButton(icon = HfIcons.delete, label = strings.delete, onClick = onDelete, enabled = !busy && !running)
            GlowButton(
                text = if (running) strings.playButtonRunning else strings.play,
                onClick = onPlay,
                enabled = !busy && !running,
                loading = busy,
                icon = HfIcons.playArrow,
            )
        }
    }
}

/**
 * Lays out one catalog pack that is not installed yet; the one button installs it, or removes it
 * from the queue while it waits.
 */
@Composable
private fun CatalogPackCard(
    pack: RemoteModpack,
    strings: AppStrings,
    queued: Boolean,
    installing: Boolean,
    onInstall: () -> Unit,
) {
    GlassCard(Modifier.fillMaxWidth()) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            PackCover(seed = pack.id, modifier = Modifier.size(52.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(pack.name, color = HfColors.text, fontWeight = FontWeight.SemiBold)
                Text("${pack.mcVersion} · ${pack.version}", color = HfColors.muted, style = MaterialTheme.typography.bodySmall)
            }
            // Shown only while the entry waits; once it is active, the button's installing state
            // replaces it.
            if (queued && !installing) HfBadge(strings.queueQueuedBadge)
            GlowButton(
                text = when {
                    installing -> strings.packInstallingButton
                    queued -> strings.queueRemove
                    else -> strings.install
                },
                onClick = onInstall,
                enabled = !installing,
                loading = installing,
                icon = HfIcons.cloudDownload,
            )
        }
    }
}
