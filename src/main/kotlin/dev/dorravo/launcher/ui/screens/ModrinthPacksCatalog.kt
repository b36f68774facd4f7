/*
 * A Modrinth modpack catalog: a debounced search list on the left and a detail panel for the
 * opened project on the right, plus import from a pasted link or a local .mrpack file. A project
 * can be opened from a hit, from a hit's version button or from a link, and each path fills the
 * same MutableState holders for the project, its versions, the filters and the selected version.
 * PackProjectDetail reads and writes those holders directly. Installing hands the project and
 * version to the service, and a true result launches a pack-updates refresh.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import dev.dorravo.launcher.errors.ErrorFilter
import dev.dorravo.launcher.modrinth.ModrinthLink
import dev.dorravo.launcher.modrinth.ModrinthProject
import dev.dorravo.launcher.modrinth.ModrinthProjectHit
import dev.dorravo.launcher.modrinth.ModrinthVersionDetail
import dev.dorravo.launcher.platform.UrlOpener
import dev.dorravo.launcher.ui.components.GhostButton
import dev.dorravo.launcher.ui.components.GlassCard
import dev.dorravo.launcher.ui.components.GlowButton
import dev.dorravo.launcher.ui.components.HfBadge
import dev.dorravo.launcher.ui.components.HfIcons
import dev.dorravo.launcher.ui.components.HfPageHeader
import dev.dorravo.launcher.ui.components.HfSearchField
import dev.dorravo.launcher.ui.components.HfSelect
import dev.dorravo.launcher.ui.components.RemoteIcon
import dev.dorravo.launcher.ui.i18n.AppStrings
import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.HfTone
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Открыть модпак: проект и его выпуски. [versionId] — выпуск из ссылки; если его среди выпусков
 * нет, выбран самый новый и показано [AppStrings.modrinthPackVersionMissing].
 */
internal suspend fun openProject(
    service: LauncherService,
    strings: AppStrings,
    detailLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    selectedProject: MutableState<ModrinthProject?>,
    mcVersion: MutableState<String?>,
    loader: MutableState<String>,
    versions: MutableState<List<ModrinthVersionDetail>>,
    selectedVersionId: MutableState<String?>,
    projectId: String,
    versionId: String? = null,
) {
    // Setting detailLoading makes the panel show the loading text, and clearing error removes a
    // message left over from an earlier attempt.
    detailLoading.value = true
    error.value = null
    runCatching {
        // Versions are listed by the fetched project's id rather than by the projectId argument,
        // which may be a slug taken from a link.
        val project = service.getModrinthPackProject(projectId)
        project to service.listModrinthPackVersions(project.id)
    }.onSuccess { (project, list) ->
        selectedProject.value = project
        versions.value = list
        // Both filters reset to "all" on each open, so a filter chosen for the previous pack
        // cannot hide this pack's versions.
        mcVersion.value = null
        loader.value = ""
        val linked = versionId?.let { id -> list.firstOrNull { it.id == id } }
        // A linked version found in the list is selected. Otherwise the first listed version is
        // selected, and with an empty list the selection becomes null.
        selectedVersionId.value = linked?.id ?: list.firstOrNull()?.id
        // The missing-version message appears only when a link named a version that is not in the
        // list.
        if (versionId != null && linked == null) error.value = strings.modrinthPackVersionMissing
    }.onFailure {
        // Ignorable failures leave error null. On any failure, the previously shown project and
        // versions stay in place.
        if (!ErrorFilter.isIgnorable(it)) {
            // An IllegalArgumentException is reported as an invalid link; every other failure gets
            // the general load error.
            error.value = if (it is IllegalArgumentException) strings.modrinthPackInvalidLink else strings.modrinthPackLoadError
        }
    }
    // detailLoading is cleared after both the success and the failure branch.
    detailLoading.value = false
}

/** Каталог модпаков Modrinth: поиск, выпуски модпака, установка как сборки и импорт .mrpack. */
@Composable
fun ModrinthPacksCatalog(
    service: LauncherService,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val strings = appStrings()
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf<List<ModrinthProjectHit>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    var linkText by remember { mutableStateOf("") }
    val detailLoading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val selectedProject = remember { mutableStateOf<ModrinthProject?>(null) }
    val mcVersion = remember { mutableStateOf<String?>(null) }
    val loader = remember { mutableStateOf("") }
    val versions = remember { mutableStateOf<List<ModrinthVersionDetail>>(emptyList()) }
    val selectedVersionId = remember { mutableStateOf<String?>(null) }
    // The installed badge on each hit is derived from this instance list.
    val instances by service.instances.collectAsState()
    val queue by service.packInstallQueueEntries.collectAsState()

    LaunchedEffect(Unit) {
        // Refreshes pack updates once, when the screen enters composition.
        launch(block = ModrinthPackUpdatesRefresh(service))
    }
    LaunchedEffect(query) {
        // A non-empty query waits 350 ms and is cancelled if the query changes again. An empty
        // query, including the first one on opening, searches at once.
        if (query.isNotEmpty()) delay(350)
        searching = true
        // A failure keeps the previous hits and is reported unless ErrorFilter marks it as
        // ignorable.
        runCatching { service.searchModrinth(query.trim(), "modpack", null, null, 20, 0, ModrinthSort.RELEVANCE.apiIndex) }
            .onSuccess { hits = it.hits }
            .onFailure { if (!ErrorFilter.isIgnorable(it)) service.reportError("Modrinth modpacks", it) }
        searching = false
    }

    fun open(hit: ModrinthProjectHit) {
        scope.launch(
            block = ModrinthPackOpen(
                hit, service, strings, detailLoading, error, selectedProject, mcVersion, loader, versions, selectedVersionId,
            ),
        )
    }

    fun importLink() {
        // Each parse result takes its own path: null shows the invalid-link error, an archive URL
        // is imported in the background and the field cleared, an unrecognised .mrpack link goes
        // to ModrinthPackLinkOpen, and a project link opens by slug with its optional version.
        val link = ModrinthLink.parse(linkText)
        when (link) {
            null -> error.value = strings.modrinthPackInvalidLink
            is ModrinthLink.Archive -> {
                service.importMrpackUrlAsync(link.url)
                linkText = ""
            }
            is ModrinthLink.MrpackUnrecognized -> scope.launch(
                block = ModrinthPackLinkOpen(
                    link, service, strings, detailLoading, error, selectedProject, mcVersion, loader, versions, selectedVersionId,
                ),
            )
            is ModrinthLink.Project -> scope.launch {
                openProject(
                    service, strings, detailLoading, error, selectedProject, mcVersion, loader, versions, selectedVersionId,
                    projectId = link.slug, versionId = link.versionId,
                )
            }
        }
    }

    Column(modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HfPageHeader(title = strings.modrinthPacksTab, modifier = Modifier.padding(top = 8.dp), subtitle = strings.modrinthBrowseTitle) {
            GhostButton(text = strings.back, onClick = onBack)
            // UrlOpener.openFile is given the dialog title. A null result, which includes a
            // cancelled dialog, imports nothing.
            GhostButton(
                text = strings.modrinthPackImportFile,
                onClick = {
                    UrlOpener.openFile(strings.modrinthPackFileDialogTitle)?.let { service.importMrpackFileAsync(it) }
                },
                icon = HfIcons.folderOpen,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = linkText,
                onValueChange = { linkText = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                label = { Text(strings.modrinthPackUrlLabel) },
            )
            // The import button stays disabled until the link field has non-blank text.
            GhostButton(text = strings.modrinthPackImportUrl, onClick = ::importLink, enabled = linkText.isNotBlank(), icon = HfIcons.cloudDownload)
        }
        error.value?.let { Text(it, color = HfColors.gold, style = MaterialTheme.typography.bodySmall) }
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                HfSearchField(query = query, onQueryChange = { query = it }, placeholder = strings.modrinthPackSearch, fillWidth = true)
                // The searching text appears only while no hits are shown. "Nothing found" also
                // appears after a failed search that left the list empty.
                if (searching && hits.isEmpty()) Text(strings.modrinthBrowseSearching, color = HfColors.muted)
                if (!searching && hits.isEmpty()) Text(strings.nothingFound, color = HfColors.muted)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(hits, key = { it.project_id }) { hit ->
                        val installed = instances.any { it.modrinthProjectId == hit.project_id }
                        // Clicking the card opens the project through ModrinthPackOpen. The
                        // version button below uses ModrinthPackVersionsOpen with the same
                        // holders.
                        GlassCard(Modifier.fillMaxWidth(), onClick = { open(hit) }) {
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                RemoteIcon(hit.iconUrl, HfIcons.layers, hit.title, Modifier.size(36.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(hit.title, color = HfColors.text, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text(hit.description, color = HfColors.muted, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                }
                                if (installed) HfBadge(strings.installed, tone = HfTone.Accent)
                                GhostButton(text = strings.modrinthPackVersionTitle) {
                                    scope.launch(
                                        block = ModrinthPackVersionsOpen(
                                            hit, service, strings, detailLoading, error, selectedProject, mcVersion, loader, versions, selectedVersionId,
                                        ),
                                    )
                                }
                            }
                        }
                    }
                }
            }
            Column(Modifier.width(380.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val project = selectedProject.value
                // While a project loads, the loading text replaces the previous project's details.
                when {
                    detailLoading.value -> Text(strings.catalogLoading, color = HfColors.muted)
                    // queued is true when any queue entry has the same title as this project.
                    project != null -> PackProjectDetail(
                        project = project,
                        strings = strings,
                        mcVersion = mcVersion,
                        loader = loader,
                        versions = versions.value,
                        selectedVersionId = selectedVersionId,
                        queued = queue.any { it.title == project.title },
                        onInstall = { version ->
                            if (service.installModrinthPackAsync(project, version)) {
                                // The updates refresh runs only when the service returned true for
                                // the install.
                                scope.launch(block = ModrinthPackUpdatesRefresh(service))
                            }
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun PackProjectDetail(
    project: ModrinthProject,
    strings: AppStrings,
    mcVersion: MutableState<String?>,
    loader: MutableState<String>,
    versions: List<ModrinthVersionDetail>,
    selectedVersionId: MutableState<String?>,
    queued: Boolean,
    onInstall: (ModrinthVersionDetail) -> Unit,
) {
    // Filter options come from all versions, not only the shown ones, so choosing one filter does
    // not narrow the options of the other.
    val mcOptions = versions.flatMap { it.gameVersions }.distinct()
    val loaderOptions = versions.flatMap { it.loaders }.distinct()
    // A version is shown when it matches both filters. A null game version or an empty loader
    // means "all" for that filter.
    val shown = versions.filter {
        (mcVersion.value == null || mcVersion.value in it.gameVersions) &&
            (loader.value.isEmpty() || loader.value in it.loaders)
    }
    GlassCard(Modifier.fillMaxWidth(), hasHeader = true) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            RemoteIcon(project.iconUrl, HfIcons.layers, project.title, Modifier.size(44.dp))
            Column(Modifier.weight(1f)) {
                Text(project.title, color = HfColors.text, fontWeight = FontWeight.SemiBold)
                project.description?.let { Text(it, color = HfColors.muted, style = MaterialTheme.typography.bodySmall, maxLines = 3) }
            }
        }
        Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            HfSelect(
                label = strings.modrinthPackMinecraftFilter,
                value = mcVersion.value ?: strings.modrinthPackAll,
                options = listOf(strings.modrinthPackAll) + mcOptions,
                onSelect = { mcVersion.value = it.takeIf { v -> v != strings.modrinthPackAll } },
                modifier = Modifier.weight(1f),
            )
            HfSelect(
                label = strings.modrinthPackLoaderFilter,
                value = loader.value.ifEmpty { strings.modrinthPackAll },
                options = listOf(strings.modrinthPackAll) + loaderOptions,
                onSelect = { loader.value = if (it == strings.modrinthPackAll) "" else it },
                modifier = Modifier.weight(1f),
            )
        }
        Text(strings.modrinthPackVersionTitle, color = HfColors.text, fontWeight = FontWeight.SemiBold)
        if (shown.isEmpty()) Text(strings.modrinthPackNoVersions, color = HfColors.muted)
        // At most the first 12 matching versions are listed.
        for (version in shown.take(12)) {
            val selected = selectedVersionId.value == version.id
            // The label joins the version number (or the id when the number is null), a release
            // type in which any value other than beta or alpha counts as release, the game
            // versions, and the first 10 characters of datePublished when present.
            GhostButton(
                text = listOfNotNull(
                    version.versionNumber ?: version.id,
                    when (version.versionType) {
                        "beta" -> strings.modrinthPackBeta
                        "alpha" -> strings.modrinthPackAlpha
                        else -> strings.modrinthPackRelease
                    },
                    version.gameVersions.joinToString(),
                    version.datePublished?.take(10),
                ).joinToString(" · "),
                onClick = { selectedVersionId.value = version.id },
                selected = selected,
            )
        }
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GhostButton(text = strings.modrinthPackOpenPage, onClick = { UrlOpener.openUrl(project.pageUrl) }, icon = HfIcons.openInNew)
            // Install uses the selection only if it is among the shown versions. If a filter hides
            // the selected version, the button is disabled even though selectedVersionId keeps it.
            val version = shown.firstOrNull { it.id == selectedVersionId.value }
            // The button is disabled while a queue entry has this project's title, and its label
            // switches to the queued badge.
            GlowButton(
                text = if (queued) strings.queueQueuedBadge else strings.install,
                onClick = { version?.let(onInstall) },
                enabled = version != null && !queued,
                icon = HfIcons.cloudDownload,
            )
        }
    }
}
