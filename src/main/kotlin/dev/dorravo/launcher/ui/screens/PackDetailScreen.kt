/*
 * Shows one game instance's installed content as a filterable list, with per-entry and bulk
 * enable/disable, deletion, updates, version picking and dependency navigation. PackDetailScreen
 * keeps the per-instance state: summary, selected category, query, enable filter, highlighted path
 * and a busy flag. On each recomposition it turns that state into tabs and rows through the pure
 * functions packDetailTabs and packDetailRows. Content starts from the service cache or a quick
 * scan, and a full scan then replaces it while the enriching flag is set. Jumps to an entry, from
 * a dependency badge or the tree dialog, run through navigateToEntry, which resets filters, waits
 * for enrichment to end, scrolls, and briefly highlights the row.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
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
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.browser.DesktopFiles
import dev.dorravo.launcher.errors.ErrorFilter
import dev.dorravo.launcher.instance.ContentCategory
import dev.dorravo.launcher.instance.ContentEntry
import dev.dorravo.launcher.instance.ContentSummary
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.instance.ModDependencyKind
import dev.dorravo.launcher.instance.ModDependencyLink
import dev.dorravo.launcher.ui.components.DependencyTreeDialog
import dev.dorravo.launcher.ui.components.GhostButton
import dev.dorravo.launcher.ui.components.GlassCard
import dev.dorravo.launcher.ui.components.GlassDialog
import dev.dorravo.launcher.ui.components.GlowButton
import dev.dorravo.launcher.ui.components.HfActionRow
import dev.dorravo.launcher.ui.components.HfBadge
import dev.dorravo.launcher.ui.components.HfIcons
import dev.dorravo.launcher.ui.components.HfPageHeader
import dev.dorravo.launcher.ui.components.HfSearchField
import dev.dorravo.launcher.ui.components.HfTabItem
import dev.dorravo.launcher.ui.components.HfTabs
import dev.dorravo.launcher.ui.components.IconGhostButton
import dev.dorravo.launcher.ui.components.PackContentScanLoading
import dev.dorravo.launcher.ui.components.RemoteIcon
import dev.dorravo.launcher.ui.components.VersionPickerDialog
import dev.dorravo.launcher.ui.i18n.AppStrings
import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.HfTone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Фильтр списка содержимого по включённости. */
internal enum class ContentEnableFilter { ALL, ENABLED, DISABLED }

/** Карточка сборки: её содержимое по разделам, включение / удаление, зависимости и дерево. */
@Composable
fun PackDetailScreen(
    service: LauncherService,
    instance: LauncherInstance,
    onBack: () -> Unit,
    onAddContent: () -> Unit,
    onOpenAccount: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val strings = appStrings()
    val scope = rememberCoroutineScope()
    val liveInstance = instance
    // The summary starts from the service cache, so a revisited instance shows its content at
    // once. Keying remember on instance.id resets this state and the states below when another
    // instance is shown.
    val summary = remember(instance.id) { mutableStateOf(service.cachedInstanceContentSummary(instance.id)) }
    // True only while the full scan in the LaunchedEffect runs. It adds the Enriching row, and
    // navigateToEntry waits for it to turn false.
    val contentEnriching = remember(instance.id) { mutableStateOf(false) }
    // Shared busy flag: while true, per-row update, version, toggle and delete controls are
    // disabled. The update-all button also stays disabled.
    val contentUpdating = remember(instance.id) { mutableStateOf(false) }
    // Nullable because packDetailRows treats a null category as "all categories". The screen
    // itself always starts on MODS, which is the one tab that is always visible.
    val selectedCategory = remember(instance.id) { mutableStateOf<ContentCategory?>(ContentCategory.MODS) }
    val filterQuery = remember(instance.id) { mutableStateOf("") }
    val enableFilter = remember(instance.id) { mutableStateOf(ContentEnableFilter.ALL) }
    // Relative path of the entry drawn with the hover background and divider. navigateToEntry sets
    // it and clears it later.
    val highlightedEntryPath = remember(instance.id) { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    val gameProcess by service.gameProcess.collectAsState()
    val operation by service.instanceOperation.collectAsState()
    // Each of these non-null values opens its matching dialog below the list. Clearing the value
    // closes the dialog.
    var deleting by remember { mutableStateOf<ContentEntry?>(null) }
    var bulkEnable by remember { mutableStateOf<Boolean?>(null) }
    var versionPickerEntry by remember { mutableStateOf<ContentEntry?>(null) }
    var treeFocus by remember { mutableStateOf<String?>(null) }
    var showTree by remember { mutableStateOf(false) }
    var repairing by remember { mutableStateOf(false) }

    // Two-stage load. The quick scan runs only when there is no cached summary, and its failure
    // leaves null, so the Loading row stays. The full scan always runs afterwards. If it fails,
    // the previous summary is kept and the error is reported unless ErrorFilter marks it
    // ignorable.
    LaunchedEffect(instance.id) {
        if (summary.value == null) {
            summary.value = runCatching { service.scanInstanceContentQuick(instance) }.getOrNull()
        }
        // The flag is reset after the full scan whether it succeeds or fails, because runCatching
        // swallows the exception.
        contentEnriching.value = true
        runCatching { summary.value = service.scanInstanceContent(instance) }
            .onFailure { if (!ErrorFilter.isIgnorable(it)) service.reportError("Scan ${instance.name}", it) }
        contentEnriching.value = false
    }

    val current = summary.value
    // Recomputed on every recomposition from the current state, so tabs and rows follow each
    // summary replacement right away.
    val visibleTabs = packDetailTabs(current, strings)
    // Example: 3 mods and 1 shader, MODS selected, empty query, ALL filter, not enriching. The
    // result is Tabs, Search, the three mod Entry rows sorted by label, then BottomSpacer.
    val rows = packDetailRows(current, selectedCategory.value, filterQuery.value, enableFilter.value, contentEnriching.value)
    // The entries actually listed under the current category, query and filter. The bulk buttons
    // and bulk dialog act on exactly this set.
    val filteredEntries = rows.filterIsInstance<PackDetailListRow.Entry>().map { it.entry }
    // The handler is rebuilt when the instance or the visible tab list changes. It receives the
    // same states and list state that the tree dialog's jump uses.
    val onLinkClick: (ModDependencyLink) -> Unit = remember(instance.id, visibleTabs) {
        DependencyLinkNavigation(
            scope, summary, selectedCategory, filterQuery, enableFilter, visibleTabs, listState, contentEnriching, highlightedEntryPath,
        )
    }

    LazyColumn(modifier.fillMaxSize(), state = listState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item(content = PacksScreenLambdas.listSpacer)
        item {
            HfPageHeader(
                title = instance.name,
                subtitle = listOfNotNull(instance.mcVersion, instance.resolvedLoaderType().displayName(), instance.loaderVersion)
                    .joinToString(" · "),
            ) {
                GhostButton(text = strings.back, onClick = onBack)
                GlowButton(
                    text = strings.play,
                    onClick = { launchOrSignIn(service, liveInstance, onOpenAccount) },
                    enabled = gameProcess?.running != true && operation?.instanceId != instance.id,
                    icon = HfIcons.playArrow,
                )
            }
        }
        item {
            HfActionRow {
                GhostButton(text = strings.openFolder, onClick = { DesktopFiles.openFolder(instance.gameDir) }, icon = HfIcons.folderOpen)
                // A null focus opens the tree for the whole pack. The row-level tree button sets a
                // file path instead.
                GhostButton(text = strings.dependencyTree, onClick = { treeFocus = null; showTree = true }, icon = HfIcons.accountTree)
                GhostButton(
                    text = strings.repairPack,
                    onClick = {
                        repairing = true
                        service.repairInstanceAsync(
                            liveInstance,
                            onSummary = { summary.value = it },
                            onFinished = {
                                repairing = false
                                scope.launch {
                                    // Prefer the current copy of the instance from the service, falling back to the captured one
                                    val latest = service.instances.value.firstOrNull { it.id == liveInstance.id } ?: liveInstance
                                    // After repair, the content is rescanned so the list matches
                                    // what is on disk. Scan failures follow the same ignorable
                                    // rule as the initial load.
                                    runCatching { summary.value = service.scanInstanceContent(latest) }
                                        .onFailure { if (!ErrorFilter.isIgnorable(it)) service.reportError("Scan ${latest.name}", it) }
                                }
                            },
                        )
                    },
                    loading = repairing,
                    icon = HfIcons.refresh,
                )
                // Updates every entry that has an update. A successful result replaces the
                // summary. Failures are reported unless ErrorFilter classifies them as expected.
                GhostButton(
                    text = strings.updateAllContent,
                    onClick = {
                        contentUpdating.value = true
                        scope.launch {
                            runCatching { service.updateAllInstanceContent(liveInstance) }
                                .onSuccess { summary.value = it }
                                .onFailure { if (!ErrorFilter.isExpected(it)) service.reportError("Update content", it) }
                            // Runs after both success and failure, so the rows never stay busy
                            // after an update-all.
                            contentUpdating.value = false
                        }
                    },
                    enabled = current?.entries?.any { it.updateAvailable } == true && !contentUpdating.value,
                    icon = HfIcons.upgrade,
                )
                GhostButton(text = strings.addContentFromModrinth, onClick = onAddContent, icon = HfIcons.add)
            }
        }
        // Rows are keyed by key() below, so entries keep their identity when sorting or filtering
        // moves them.
        items(rows, key = { row -> row.key() }) { row ->
            when (row) {
                // Shown only while no summary exists at all, neither cached nor from the quick
                // scan.
                PackDetailListRow.Loading -> PackContentScanLoading(
                    steps = listOf(
                        strings.scanContentStepFolders,
                        strings.scanContentStepMetadata,
                        strings.scanContentStepDependencies,
                        strings.scanContentStepUpdates,
                    ),
                    reduceMotion = service.displayUi.value.reduceMotion,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The pack has no entries at all. The add button here leads to the same action as
                // the header's add button.
                PackDetailListRow.Empty -> GlassCard(Modifier.fillMaxWidth()) {
                    Text(strings.packContentEmpty, color = HfColors.text, fontWeight = FontWeight.SemiBold)
                    Text(strings.packContentEmptyHint, color = HfColors.muted, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    GhostButton(text = strings.addContentFromModrinth, onClick = onAddContent, icon = HfIcons.add)
                }
                PackDetailListRow.Enriching -> Text(strings.scanContentStepUpdates, color = HfColors.muted, style = MaterialTheme.typography.labelSmall)
                // Each tab shows the number of entries in its category. If the selected category
                // has no visible tab, indexOfFirst returns -1 and the first tab is highlighted
                // instead. That can happen once the last entry of a category is deleted.
                PackDetailListRow.Tabs -> HfTabs(
                    items = visibleTabs.map { HfTabItem(it.label, it.icon, current?.byCategory(it.category)?.size?.toString()) },
                    selectedIndex = visibleTabs.indexOfFirst { it.category == selectedCategory.value }.coerceAtLeast(0),
                    onSelect = { index -> selectedCategory.value = visibleTabs[index].category },
                )
                PackDetailListRow.Search -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    HfSearchField(
                        query = filterQuery.value,
                        onQueryChange = { filterQuery.value = it },
                        placeholder = strings.searchPackContent,
                        modifier = Modifier.weight(1f),
                        compact = true,
                    )
                    // One toggle-style button for each filter value. The selected one follows
                    // enableFilter.
                    for (filter in ContentEnableFilter.entries) {
                        GhostButton(
                            text = when (filter) {
                                ContentEnableFilter.ALL -> strings.contentFilterAll
                                ContentEnableFilter.ENABLED -> strings.contentFilterEnabled
                                ContentEnableFilter.DISABLED -> strings.contentFilterDisabled
                            },
                            onClick = { enableFilter.value = filter },
                            selected = enableFilter.value == filter,
                        )
                    }
                    // Enable-all is hidden under the ENABLED filter, where every listed entry is
                    // already on. It is disabled when no listed entry is off.
                    if (enableFilter.value != ContentEnableFilter.ENABLED) {
                        GhostButton(text = strings.enableFilteredContent, onClick = { bulkEnable = true }, enabled = filteredEntries.any { !it.enabled })
                    }
                    // Disable-all follows the same rule in reverse: it is hidden under DISABLED
                    // and needs at least one listed enabled entry.
                    if (enableFilter.value != ContentEnableFilter.DISABLED) {
                        GhostButton(text = strings.disableFilteredContent, onClick = { bulkEnable = false }, enabled = filteredEntries.any { it.enabled })
                    }
                }
                is PackDetailListRow.SearchSummary -> Text(
                    strings.shownCount(row.shown, row.total),
                    color = HfColors.muted,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Also appears when the category has entries but the query or filter hides all of
                // them.
                PackDetailListRow.NoMatches -> Text(strings.nothingFound, color = HfColors.muted)
                is PackDetailListRow.Entry -> ContentEntryRow(
                    entry = row.entry,
                    strings = strings,
                    highlighted = highlightedEntryPath.value == row.entry.relativePath,
                    busy = contentUpdating.value,
                    onToggle = { enabled ->
                        val snapshot = summary.value ?: return@ContentEntryRow
                        summary.value = snapshot.copy(
                            entries = snapshot.entries.map { if (it.relativePath == row.entry.relativePath) it.copy(enabled = enabled) else it },
                        )
                        scope.launch(block = ContentRowToggle(service, liveInstance, row, enabled, summary, snapshot))
                    },
                    onDelete = { deleting = row.entry },
                    onUpdate = {
                        service.updateContentEntryAsync(liveInstance, row.entry, onSummary = { summary.value = it })
                    },
                    onPickVersion = { versionPickerEntry = row.entry },
                    onShowTree = { treeFocus = row.entry.relativePath; showTree = true },
                    onLinkClick = onLinkClick,
                    onInstallDependency = { link ->
                        service.installMissingDependencyAsync(liveInstance, link, onSummary = { summary.value = it })
                    },
                )
                // The trailing spacer is the last row of every non-loading list.
                PackDetailListRow.BottomSpacer -> Spacer(Modifier.height(24.dp))
            }
        }
    }

    // Confirming closes the dialog and marks content busy before the coroutine starts, so the row
    // controls lock immediately. ContentEntryDeletion receives the busy state along with the
    // summary.
    deleting?.let { entry ->
        GlassDialog(
            title = strings.deleteContentTitle,
            onDismiss = { deleting = null },
            confirmLabel = strings.deleteContentConfirm,
            onConfirm = {
                deleting = null
                contentUpdating.value = true
                scope.launch(block = ContentEntryDeletion(service, liveInstance, entry, summary, contentUpdating))
            },
            destructive = true,
        ) {
            Text(strings.deleteContentBody(entry.label), color = HfColors.text)
        }
    }
    bulkEnable?.let { enabled ->
        val targets = filteredEntries.filter { it.enabled != enabled }
        GlassDialog(
            title = if (enabled) strings.bulkEnableContentTitle else strings.bulkDisableContentTitle,
            onDismiss = { bulkEnable = null },
            confirmLabel = if (enabled) strings.enableFilteredContent else strings.disableFilteredContent,
            onConfirm = {
                bulkEnable = null
                contentUpdating.value = true
                scope.launch(block = BulkContentToggle(targets, service, liveInstance, summary, enabled, contentUpdating))
            },
        ) {
            Text(strings.bulkContentBody(targets.size), color = HfColors.text)
        }
    }
    versionPickerEntry?.let { entry ->
        val meta = entry.modrinth
        // Entries without Modrinth metadata have no version list, so the picker state is cleared
        // instead of showing a dialog. This path is unreachable from the row, which offers the
        // button only when metadata exists.
        if (meta == null) {
            versionPickerEntry = null
        } else {
            VersionPickerDialog(
                service = service,
                instance = liveInstance,
                projectId = meta.projectId,
                projectTitle = meta.title,
                entry = entry,
                installedVersionId = meta.versionId,
                onClose = { versionPickerEntry = null },
                onInstalled = { summary.value = it },
                onLoadError = { service.showUiNotice(it) },
            )
        }
    }
    // The tree needs a loaded summary. If it is still null, showTree stays true and the dialog
    // appears once content arrives.
    if (showTree) {
        current?.let { loaded ->
            DependencyTreeDialog(
                summary = loaded,
                focusFilePath = treeFocus,
                strings = strings,
                onClose = { showTree = false },
                onJumpToEntry = { path ->
                    navigateToEntry(scope, summary, selectedCategory, filterQuery, enableFilter, visibleTabs, listState, contentEnriching, highlightedEntryPath, path)
                },
            )
        }
    }
}

/**
 * LazyColumn keys must be unique. Entry rows use their relative path. SearchSummary gets a fixed
 * key so that changing counts keep the same item. The remaining rows occur once each and use their
 * toString.
 */
private fun PackDetailListRow.key(): String = when (this) {
    is PackDetailListRow.Entry -> "entry:" + entry.relativePath
    is PackDetailListRow.SearchSummary -> "summary"
    else -> toString()
}

/** Разделы карточки: моды всегда, остальные — когда в них что-то есть. */
internal fun packDetailTabs(summary: ContentSummary?, strings: AppStrings): List<PackDetailTab> =
    listOf(
        PackDetailTab(ContentCategory.MODS, HfIcons.inventory2, strings.contentTabMods),
        PackDetailTab(ContentCategory.SHADERS, HfIcons.autoAwesome, strings.contentTabShaders),
        PackDetailTab(ContentCategory.RESOURCEPACKS, HfIcons.palette, strings.contentTabResourcePacks),
        PackDetailTab(ContentCategory.DATAPACKS, HfIcons.layers, strings.contentTabDatapacks),
        PackDetailTab(ContentCategory.OTHER, HfIcons.article, strings.contentTabOther),
    ).filter { tab -> tab.category == ContentCategory.MODS || summary?.entries?.any { it.category == tab.category } == true }

/** Строки списка карточки для текущего раздела, поиска и фильтра. */
internal fun packDetailRows(
    summary: ContentSummary?,
    category: ContentCategory?,
    query: String,
    filter: ContentEnableFilter,
    enriching: Boolean,
): List<PackDetailListRow> = buildList {
    // No summary yet: the list is only the loading placeholder, with no tabs or search.
    if (summary == null) {
        add(PackDetailListRow.Loading)
        return@buildList
    }
    // An empty pack skips tabs and search entirely.
    if (summary.entries.isEmpty()) {
        add(PackDetailListRow.Empty)
        add(PackDetailListRow.BottomSpacer)
        return@buildList
    }
    // The enriching notice comes first, ahead of tabs. This is why navigateToEntry recomputes row
    // indices with enriching set to false.
    if (enriching) add(PackDetailListRow.Enriching)
    add(PackDetailListRow.Tabs)
    add(PackDetailListRow.Search)
    // A null category keeps every entry. Otherwise only that category's entries remain, and this
    // count is the total in the search summary.
    val inCategory = summary.entries.filter { category == null || it.category == category }
    // The query is trimmed, so a query of only spaces counts as empty and matches everything.
    val needle = query.trim()
    val matching = inCategory
        .filter {
            when (filter) {
                ContentEnableFilter.ALL -> true
                ContentEnableFilter.ENABLED -> it.enabled
                ContentEnableFilter.DISABLED -> !it.enabled
            }
        }
        .filter { needle.isEmpty() || it.label.contains(needle, ignoreCase = true) || it.name.contains(needle, ignoreCase = true) }
        .sortedBy { it.label.lowercase() }
    // The shown/total line appears only when a query or a non-ALL filter narrows the list.
    // Example: 3 mods with 1 disabled under DISABLED gives SearchSummary(1, 3).
    if (needle.isNotEmpty() || filter != ContentEnableFilter.ALL) {
        add(PackDetailListRow.SearchSummary(matching.size, inCategory.size))
    }
    if (matching.isEmpty()) add(PackDetailListRow.NoMatches)
    // The second argument is true for every entry except the last one.
    matching.forEachIndexed { index, entry -> add(PackDetailListRow.Entry(entry, index < matching.lastIndex)) }
    add(PackDetailListRow.BottomSpacer)
}

/** Переход к файлу, на который указывает удовлетворённая зависимость. */
internal fun navigateToLinkedDependency(
    scope: CoroutineScope,
    summary: MutableState<ContentSummary?>,
    selectedCategory: MutableState<ContentCategory?>,
    filterQuery: MutableState<String>,
    enableFilter: MutableState<ContentEnableFilter>,
    visibleTabs: List<PackDetailTab>,
    listState: LazyListState,
    contentEnriching: State<Boolean>,
    highlightedEntryPath: MutableState<String?>,
    link: ModDependencyLink,
) {
    // Only links resolved to a file in this pack can be followed. Badges without one are not
    // clickable anyway.
    val path = link.linkedRelativePath ?: return
    navigateToEntry(scope, summary, selectedCategory, filterQuery, enableFilter, visibleTabs, listState, contentEnriching, highlightedEntryPath, path)
}

private fun navigateToEntry(
    scope: CoroutineScope,
    summary: MutableState<ContentSummary?>,
    selectedCategory: MutableState<ContentCategory?>,
    filterQuery: MutableState<String>,
    enableFilter: MutableState<ContentEnableFilter>,
    visibleTabs: List<PackDetailTab>,
    listState: LazyListState,
    contentEnriching: State<Boolean>,
    highlightedEntryPath: MutableState<String?>,
    path: String,
) {
    // An unknown path or a missing summary leaves every state untouched.
    val target = summary.value?.entries?.firstOrNull { it.relativePath == path } ?: return
    selectedCategory.value = visibleTabs.firstOrNull { it.category == target.category }?.category ?: target.category
    // Clearing the query and filter guarantees the target is not hidden in the list.
    filterQuery.value = ""
    enableFilter.value = ContentEnableFilter.ALL
    // The highlight is set at once, before the scroll, so the row is marked as soon as it becomes
    // visible.
    highlightedEntryPath.value = path
    scope.launch {
        // Пока идёт досканирование, строки ещё перестраиваются: ждём его конца
        snapshotFlow { contentEnriching.value }.first { !it }
        // The rows are rebuilt with the same cleared query and filter, and without the enriching
        // row, matching what the list shows once enrichment has ended.
        val rows = packDetailRows(summary.value, selectedCategory.value, "", ContentEnableFilter.ALL, false)
        val index = rows.indexOfFirst { it is PackDetailListRow.Entry && it.entry.relativePath == path }
        // +2: верхний отступ и заголовок идут перед строками
        if (index >= 0) listState.animateScrollToItem(index + 2)
        // After 2.5 seconds the highlight is removed, but only if no later jump replaced it with
        // another path.
        delay(2500)
        if (highlightedEntryPath.value == path) highlightedEntryPath.value = null
    }
}

/**
 * Draws one content entry: icon, label, version, file name and description, then its action
 * buttons and up to six dependency badges. Entries that are disabled use muted label text. A
 * highlighted entry uses the hover background plus a bottom divider. Every mutating control except
 * the external page link is disabled while busy.
 */
@Composable
private fun ContentEntryRow(
    entry: ContentEntry,
    strings: AppStrings,
    highlighted: Boolean,
    busy: Boolean,
    onToggle: (Boolean) -> Unit,
    onDelete: () -> Unit,
    onUpdate: () -> Unit,
    onPickVersion: () -> Unit,
    onShowTree: () -> Unit,
    onLinkClick: (ModDependencyLink) -> Unit,
    onInstallDependency: (ModDependencyLink) -> Unit,
) {
    // Embedded dependencies are left out. The tree button and the badge row appear only if other
    // kinds remain.
    val deps = entry.dependencies.filter { it.kind != ModDependencyKind.EMBEDDED }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (highlighted) HfColors.cardHover else HfColors.card)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Falls back to the generic inventory icon when no Modrinth icon URL exists.
            RemoteIcon(entry.modrinth?.iconUrl, HfIcons.inventory2, entry.label, Modifier.size(32.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        entry.label,
                        color = if (entry.enabled) HfColors.text else HfColors.muted,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    entry.version?.let { Text(it, color = HfColors.muted, style = MaterialTheme.typography.labelSmall) }
                    if (entry.updateAvailable) HfBadge(strings.updateAvailableBadge, tone = HfTone.Warning)
                }
                Text(
                    if (entry.enabled) "${strings.fileLabel}: ${entry.name}" else strings.disabledFileLabel(entry.name),
                    color = HfColors.muted,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Blank descriptions are dropped rather than drawn as an empty line.
                entry.description?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = HfColors.textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            // Update appears only when the entry reports an available update.
            if (entry.updateAvailable) GhostButton(text = strings.updateEntry, onClick = onUpdate, enabled = !busy)
            if (entry.modrinth != null) {
                GhostButton(text = strings.pickVersion, onClick = onPickVersion, enabled = !busy)
                // Opening the project page changes nothing in the pack, so it stays available
                // while busy.
                IconGhostButton(icon = HfIcons.openInNew, label = strings.openModrinthPage, onClick = { DesktopFiles.openUrl(entry.modrinth.projectUrl) })
            }
            if (deps.isNotEmpty()) IconGhostButton(icon = HfIcons.accountTree, label = strings.dependencyTreeFocus, onClick = onShowTree)
            Switch(checked = entry.enabled, onCheckedChange = onToggle, enabled = !busy)
            IconGhostButton(icon = HfIcons.delete, label = strings.delete, onClick = onDelete, enabled = !busy)
        }
        if (deps.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Example: 9 dependencies give 6 badges followed by a "3 more" label.
                for (link in deps.take(6)) {
                    // Every kind other than OPTIONAL and INCOMPATIBLE is labelled as required.
                    val kindLabel = when (link.kind) {
                        ModDependencyKind.OPTIONAL -> strings.dependencyOptional
                        ModDependencyKind.INCOMPATIBLE -> strings.dependencyConflict
                        else -> strings.dependencyRequired
                    }
                    // Order matters: a conflict is Danger even when satisfied. Any other satisfied
                    // link is Accent, an unsatisfied optional one is Neutral, and the rest are
                    // Warning.
                    val tone = when {
                        link.kind == ModDependencyKind.INCOMPATIBLE -> HfTone.Danger
                        link.satisfied -> HfTone.Accent
                        link.kind == ModDependencyKind.OPTIONAL -> HfTone.Neutral
                        else -> HfTone.Warning
                    }
                    HfBadge(
                        "$kindLabel: ${link.label}",
                        modifier = if (link.linkedRelativePath != null) Modifier.clickable { onLinkClick(link) } else Modifier,
                        tone = tone,
                    )
                    // Installing is offered only for an unsatisfied required dependency that has
                    // no local file and has a project id to fetch.
                    if (!link.satisfied && link.linkedRelativePath == null && link.kind == ModDependencyKind.REQUIRED && link.projectId != null) {
                        GhostButton(text = strings.installDependency, onClick = { onInstallDependency(link) }, enabled = !busy)
                    }
                }
                if (deps.size > 6) Text(strings.dependenciesShowMore(deps.size - 6), color = HfColors.muted, style = MaterialTheme.typography.labelSmall)
            }
        }
        // The mint divider marks the row that navigateToEntry jumped to.
        if (highlighted) HorizontalDivider(color = HfColors.mint.copy(alpha = 0.4f))
    }
}
