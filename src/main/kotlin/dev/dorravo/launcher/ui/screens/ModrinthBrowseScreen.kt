/*
 * Searches Modrinth for content to add to one instance and installs the projects the user picks. A
 * filter key of trimmed query, category and sort drives a LaunchedEffect that clears paging and
 * loads the first page through searchModrinthFirstPage. "Load more" runs ModrinthSearchPageLoad
 * from the current offset, and both paths write into the same MutableState holders
 * (activeFilterKey, results, totalHits, nextOffset, loadingMore). Installed project ids start from
 * the cached content summary, are replaced by a full scan, and are merged again after each
 * install; ids currently being installed come from the service's queue flow. Results render as
 * grid cards or list rows that share ProjectActions.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import dev.dorravo.launcher.instance.ContentCategory
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.modrinth.ModrinthProjectHit
import dev.dorravo.launcher.ui.components.GhostButton
import dev.dorravo.launcher.ui.components.GlassCard
import dev.dorravo.launcher.ui.components.GlowButton
import dev.dorravo.launcher.ui.components.HfIcons
import dev.dorravo.launcher.ui.components.HfPageHeader
import dev.dorravo.launcher.ui.components.HfSearchField
import dev.dorravo.launcher.ui.components.HfSelect
import dev.dorravo.launcher.ui.components.IconGhostButton
import dev.dorravo.launcher.ui.components.RemoteIcon
import dev.dorravo.launcher.ui.components.VersionPickerDialog
import dev.dorravo.launcher.ui.i18n.AppStrings
import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.theme.HfColors
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Тип проекта Modrinth для раздела содержимого. */
internal fun ContentCategory.modrinthProjectType(): String = when (this) {
    // MODS and OTHER both search as "mod". The when is an exhaustive expression, so a new category
    // will not compile until it gets a branch here.
    ContentCategory.MODS, ContentCategory.OTHER -> "mod"
    ContentCategory.SHADERS -> "shader"
    ContentCategory.RESOURCEPACKS -> "resourcepack"
    ContentCategory.DATAPACKS -> "datapack"
}

/** Фильтр загрузчика: только моды ищутся под загрузчик сборки, у паков ресурсов и шейдеров его нет. */
internal fun browseLoaderFilter(instance: LauncherInstance, category: ContentCategory): String? =
    if (category == ContentCategory.MODS) instance.resolvedLoaderType().modrinthLoaderId() else null

/**
 * Первая страница для нового фильтра: прежние результаты сбрасываются, и страница грузится
 * тем же запросом, что и «Загрузить ещё», со смещения 0. Пустой запрос уходит в Modrinth как есть:
 * тогда приходят популярные проекты под версию и загрузчик сборки.
 */
internal suspend fun searchModrinthFirstPage(
    requestFilterKey: Triple<String, ContentCategory, ModrinthSort>,
    service: LauncherService,
    instance: LauncherInstance,
    activeFilterKey: MutableState<Triple<String, ContentCategory, ModrinthSort>?>,
    results: MutableState<List<ModrinthProjectHit>>,
    totalHits: MutableState<Int>,
    nextOffset: MutableState<Int>,
    loadingMore: MutableState<Boolean>,
) = coroutineScope {
    // The new key becomes active before anything loads. Clearing results, total and offset while
    // loadingMore is true makes the status line show the searching text instead of the previous
    // filter's hits.
    activeFilterKey.value = requestFilterKey
    results.value = emptyList()
    totalHits.value = 0
    nextOffset.value = 0
    loadingMore.value = true
    // Loads offset 0 with the loader filter for the request's own category (the key's second
    // element). The block runs inside this coroutineScope, so the call suspends until it returns
    // and is cancelled along with the caller.
    ModrinthSearchPageLoad(
        requestFilterKey, service, instance, browseLoaderFilter(instance, requestFilterKey.second), 0,
        activeFilterKey, results, totalHits, nextOffset, loadingMore,
    ).invoke(this)
}

/** Каталог Modrinth для добавления модов, шейдеров и паков ресурсов в сборку [instance]. */
@Composable
fun ModrinthBrowseScreen(
    service: LauncherService,
    instance: LauncherInstance,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val strings = appStrings()
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var category by remember { mutableStateOf(ContentCategory.MODS) }
    var sort by remember { mutableStateOf(ModrinthSort.RELEVANCE) }
    var gridView by remember { mutableStateOf(true) }
    // Stays null until the first search starts. It decides whether to apply the typing pause and
    // whether "nothing found" may be shown.
    val activeFilterKey = remember { mutableStateOf<Triple<String, ContentCategory, ModrinthSort>?>(null) }
    val results = remember { mutableStateOf<List<ModrinthProjectHit>>(emptyList()) }
    val totalHits = remember { mutableStateOf(0) }
    val nextOffset = remember { mutableStateOf(0) }
    val loadingMore = remember { mutableStateOf(false) }
    // Seeded from the cached summary so installed badges appear before the full scan in the effect
    // below finishes.
    var installedProjectIds by remember { mutableStateOf(service.cachedInstanceContentSummary(instance.id).projectIds()) }
    val installingProjectIds by service.modrinthInstallQueueIds.collectAsState()
    // A non-null value opens the version picker dialog for that hit.
    var pickVersionFor by remember { mutableStateOf<ModrinthProjectHit?>(null) }
    // The query is trimmed, so adding trailing spaces does not change the key or restart the
    // search effect.
    val filterKey = Triple(query.trim(), category, sort)

    LaunchedEffect(instance.id) {
        // A failed scan yields null, and projectIds() turns null into an empty set, which clears
        // the installed badges.
        installedProjectIds = runCatching { service.scanInstanceContent(instance) }.getOrNull().projectIds()
    }
    LaunchedEffect(filterKey) {
        // Пауза, пока пользователь печатает
        if (activeFilterKey.value != null) delay(350)
        searchModrinthFirstPage(filterKey, service, instance, activeFilterKey, results, totalHits, nextOffset, loadingMore)
    }

    // Сводка после установки может прийти без данных Modrinth у новых файлов: id проектов берутся из полного скана
    val onInstalled: (dev.dorravo.launcher.instance.ContentSummary) -> Unit = { installed ->
        installedProjectIds = installedProjectIds + installed.projectIds()
        scope.launch { runCatching { service.scanInstanceContent(instance) }.onSuccess { installedProjectIds = it.projectIds() } }
    }
    // Passes null as the version and the screen's current category, not a type taken from the hit.
    val onInstallLatest: (ModrinthProjectHit) -> Unit = { hit ->
        service.installFromModrinthAsync(instance, hit.project_id, null, category, hit.title, onSuccess = onInstalled)
    }
    val onPickVersion: (ModrinthProjectHit) -> Unit = { pickVersionFor = it }
    // loadingMore is set synchronously before launching, so a second press before the load starts
    // is ignored. The load uses this composition's filterKey and the offset read at the moment of
    // the click.
    val onLoadMore: () -> Unit = {
        if (!loadingMore.value) {
            loadingMore.value = true
            scope.launch(
                block = ModrinthSearchPageLoad(
                    filterKey, service, instance, browseLoaderFilter(instance, category), nextOffset.value,
                    activeFilterKey, results, totalHits, nextOffset, loadingMore,
                ),
            )
        }
    }

    Column(modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HfPageHeader(
            title = strings.modrinthBrowseTitle,
            modifier = Modifier.padding(top = 8.dp),
            subtitle = instance.name + " · " + strings.modrinthBrowseContext(
                instance.mcVersion,
                instance.resolvedLoaderType().displayName(),
            ),
        ) {
            GhostButton(text = strings.back, onClick = onBack)
            // These two buttons only switch gridView. The results and paging state stay the same
            // when the layout changes.
            GhostButton(text = strings.modrinthBrowseViewGrid, onClick = { gridView = true }, selected = gridView)
            GhostButton(text = strings.modrinthBrowseViewList, onClick = { gridView = false }, selected = !gridView)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
            HfSearchField(
                query = query,
                onQueryChange = { query = it },
                placeholder = strings.modrinthBrowseSearch,
                modifier = Modifier.weight(1f),
                compact = true,
            )
            // Only these four categories can be chosen here, so OTHER is never selectable on this
            // screen.
            val categories = listOf(
                ContentCategory.MODS to strings.contentTabMods,
                ContentCategory.SHADERS to strings.contentTabShaders,
                ContentCategory.RESOURCEPACKS to strings.contentTabResourcePacks,
                ContentCategory.DATAPACKS to strings.contentTabDatapacks,
            )
            // The selected label is mapped back to its category by finding the first pair with
            // that label.
            HfSelect(
                label = strings.modrinthBrowseCategoryLabel,
                value = categories.first { it.first == category }.second,
                options = categories.map { it.second },
                onSelect = { label -> category = categories.first { it.second == label }.first },
                modifier = Modifier.size(width = 180.dp, height = 64.dp),
            )
            val sorts = listOf(
                ModrinthSort.RELEVANCE to strings.modrinthBrowseSortRelevance,
                ModrinthSort.DOWNLOADS to strings.modrinthBrowseSortDownloads,
                ModrinthSort.UPDATED to strings.modrinthBrowseSortUpdated,
            )
            HfSelect(
                label = strings.modrinthBrowseSortLabel,
                value = sorts.first { it.first == sort }.second,
                options = sorts.map { it.second },
                onSelect = { label -> sort = sorts.first { it.second == label }.first },
                modifier = Modifier.size(width = 180.dp, height = 64.dp),
            )
        }
        Text(
            when {
                // Status text priority: the searching text while loading with no results, then the
                // popular hint for a blank query, otherwise a count of shown hits out of the
                // total.
                loadingMore.value && results.value.isEmpty() -> strings.modrinthBrowseSearching
                query.isBlank() -> strings.modrinthBrowsePopularHint
                else -> strings.modrinthBrowseResultsCount(results.value.size, totalHits.value)
            },
            color = HfColors.muted,
            style = MaterialTheme.typography.labelSmall,
        )
        // "Nothing found" appears only after a search has started, once loading has finished with
        // an empty list.
        if (!loadingMore.value && results.value.isEmpty() && activeFilterKey.value != null) {
            Text(strings.nothingFound, color = HfColors.muted)
        }
        // canLoadMore compares the loaded count with the total. For example, 20 loaded of 57 keeps
        // the button visible, and 57 of 57 hides it.
        ModrinthBrowseResultsArea(
            items = results.value,
            strings = strings,
            gridView = gridView,
            installedProjectIds = installedProjectIds,
            installingProjectIds = installingProjectIds,
            onInstallLatest = onInstallLatest,
            onPickVersion = onPickVersion,
            canLoadMore = results.value.size < totalHits.value,
            loadingMore = loadingMore.value,
            onLoadMore = onLoadMore,
            modifier = Modifier.weight(1f),
        )
    }

    // The dialog installs with the same category and the same onInstalled merge as the install
    // button.
    pickVersionFor?.let { hit ->
        VersionPickerDialog(
            service = service,
            instance = instance,
            hit = hit,
            category = category,
            onClose = { pickVersionFor = null },
            onInstalled = onInstalled,
            onLoadError = { service.showUiNotice(it) },
        )
    }
}

/**
 * Collects the Modrinth project id of each entry that has one. Entries without Modrinth data are
 * skipped, and a null summary gives an empty set.
 */
private fun dev.dorravo.launcher.instance.ContentSummary?.projectIds(): Set<String> =
    this?.entries?.mapNotNull { it.modrinth?.projectId }?.toSet().orEmpty()

/**
 * Draws the results as an adaptive grid or as a list, keyed by project_id, with the load-more
 * button as the last item. Lazy layouts require unique keys, so results must hold each project_id
 * only once.
 */
@Composable
private fun ModrinthBrowseResultsArea(
    items: List<ModrinthProjectHit>,
    strings: AppStrings,
    gridView: Boolean,
    installedProjectIds: Set<String>,
    installingProjectIds: Set<String>,
    onInstallLatest: (ModrinthProjectHit) -> Unit,
    onPickVersion: (ModrinthProjectHit) -> Unit,
    canLoadMore: Boolean,
    loadingMore: Boolean,
    onLoadMore: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Composes to nothing when no more pages remain. While a page loads, the button shows its
    // loading state.
    val loadMoreButton: @Composable () -> Unit = {
        if (canLoadMore) {
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.Center) {
                GhostButton(text = strings.modrinthBrowseLoadMore, onClick = onLoadMore, loading = loadingMore)
            }
        }
    }
    if (gridView) {
        // Adaptive(340.dp) fits as many columns as the width allows, each at least 340 dp wide.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(340.dp),
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val itemContent = ModrinthGridItemContent(
                items, strings, installedProjectIds, installingProjectIds, onInstallLatest, onPickVersion,
            )
            items(count = items.size, key = { items[it].project_id }) { index -> itemContent.invoke(this, index) }
            // maxLineSpan makes the load-more button take a whole grid row instead of one cell.
            item(span = { androidx.compose.foundation.lazy.grid.GridItemSpan(maxLineSpan) }) { loadMoreButton() }
        }
    } else {
        LazyColumn(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            val itemContent = ModrinthListItemContent(
                items, strings, installedProjectIds, installingProjectIds, onInstallLatest, onPickVersion,
            )
            items(count = items.size, key = { items[it].project_id }) { index -> itemContent.invoke(this, index) }
            item { loadMoreButton() }
        }
    }
}

/** Число скачиваний коротко: 1.2K, 3.4M. */
internal fun compactCount(value: Int): String = when {
    // For example, 1_234_567 gives "1.2M", 1_500 gives "1.5K" and 999 gives "999". %.1f rounds, so
    // 999_999 gives "1000.0K". Locale.ROOT keeps the decimal point as a dot whatever the system
    // locale is.
    value >= 1_000_000 -> String.format(java.util.Locale.ROOT, "%.1fM", value / 1_000_000.0)
    value >= 1_000 -> String.format(java.util.Locale.ROOT, "%.1fK", value / 1_000.0)
    else -> value.toString()
}

/**
 * The card shows a header with icon, title and "author · downloads" (the author is dropped when
 * null), a description of up to three lines, and the shared actions.
 */
@Composable
internal fun ModrinthProjectGridCard(
    hit: ModrinthProjectHit,
    strings: AppStrings,
    isInstalled: Boolean,
    isInstalling: Boolean,
    onOpenPage: () -> Unit,
    onInstallLatest: () -> Unit,
    onPickVersion: () -> Unit,
) {
    GlassCard(Modifier.fillMaxWidth()) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            RemoteIcon(hit.iconUrl, HfIcons.inventory2, hit.title, Modifier.size(40.dp))
            Column(Modifier.weight(1f)) {
                Text(hit.title, color = HfColors.text, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    listOfNotNull(hit.author, strings.modrinthBrowseDownloads(compactCount(hit.downloads))).joinToString(" · "),
                    color = HfColors.muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Text(
            hit.description,
            modifier = Modifier.padding(vertical = 6.dp),
            color = HfColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        ProjectActions(strings, isInstalled, isInstalling, onOpenPage, onInstallLatest, onPickVersion)
    }
}

/**
 * The list row keeps icon, title, a one-line description, downloads and actions on a single line.
 */
@Composable
internal fun ModrinthProjectListRow(
    hit: ModrinthProjectHit,
    strings: AppStrings,
    isInstalled: Boolean,
    isInstalling: Boolean,
    onOpenPage: () -> Unit,
    onInstallLatest: () -> Unit,
    onPickVersion: () -> Unit,
) {
    GlassCard(Modifier.fillMaxWidth()) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            RemoteIcon(hit.iconUrl, HfIcons.inventory2, hit.title, Modifier.size(36.dp))
            Column(Modifier.weight(1f)) {
                Text(hit.title, color = HfColors.text, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(hit.description, color = HfColors.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(strings.modrinthBrowseDownloads(compactCount(hit.downloads)), color = HfColors.muted, style = MaterialTheme.typography.labelSmall)
            ProjectActions(strings, isInstalled, isInstalling, onOpenPage, onInstallLatest, onPickVersion)
        }
    }
}

@Composable
private fun ProjectActions(
    strings: AppStrings,
    isInstalled: Boolean,
    isInstalling: Boolean,
    onOpenPage: () -> Unit,
    onInstallLatest: () -> Unit,
    onPickVersion: () -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        IconGhostButton(icon = HfIcons.openInNew, label = strings.openModrinthPage, onClick = onOpenPage)
        // Picking a version stays available for an installed project and is blocked only while
        // that project is installing.
        GhostButton(text = strings.pickVersion, onClick = onPickVersion, enabled = !isInstalling)
        // Install is disabled when the project is installed or installing, shows a spinner while
        // installing, and is relabelled once installed.
        GlowButton(
            text = if (isInstalled) strings.modrinthInstalledLabel else strings.install,
            onClick = onInstallLatest,
            enabled = !isInstalled && !isInstalling,
            loading = isInstalling,
            icon = HfIcons.cloudDownload,
        )
    }
}

/**
 * This class and the three below each bind one hit to a one-argument callback, giving a
 * no-argument function whose invoke passes that hit.
 */
internal class ModrinthGridInstallLatest(
    private val onInstallLatest: (ModrinthProjectHit) -> Unit,
    private val hit: ModrinthProjectHit,
) : () -> Unit {
    override fun invoke() = onInstallLatest(hit)
}

internal class ModrinthGridPickVersion(
    private val onPickVersion: (ModrinthProjectHit) -> Unit,
    private val hit: ModrinthProjectHit,
) : () -> Unit {
    override fun invoke() = onPickVersion(hit)
}

internal class ModrinthListInstallLatest(
    private val onInstallLatest: (ModrinthProjectHit) -> Unit,
    private val hit: ModrinthProjectHit,
) : () -> Unit {
    override fun invoke() = onInstallLatest(hit)
}

internal class ModrinthListPickVersion(
    private val onPickVersion: (ModrinthProjectHit) -> Unit,
    private val hit: ModrinthProjectHit,
) : () -> Unit {
    override fun invoke() = onPickVersion(hit)
}
