/*
 * Shows a dialog that creates a blank launcher instance, or edits an existing one's name and
 * Minecraft version, using the launcher service for data. On the first composition it loads the
 * Minecraft version list once, and it filters that list by the two snapshot toggles. For the
 * chosen Minecraft version and loader type, it asks the service to fetch loader versions and reads
 * them back from the service cache. The service's catalog revision makes that read happen again.
 * Several effects fix up the selected values whenever their option lists change. On confirm it
 * calls the service's async create or update method, and the completion callback calls onSaved and
 * then closes the dialog.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.errors.ErrorFilter
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.loader.LoaderType
import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.version.FabricLoaderVersionInfo

/**
 * Runs in create mode when instance is null and in edit mode otherwise. In edit mode the loader
 * type is fixed to the instance's resolved type, and only the name, the Minecraft version and the
 * loader version can change.
 */
@Composable
fun InstanceRuntimeDialog(
    service: LauncherService,
    tag: String,
    instance: LauncherInstance? = null,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
    compact: Boolean = false,
) {
    val s = appStrings()
    val isEdit = instance != null
    // The form fields are keyed on instance?.id, so passing a different instance resets them to
    // that instance's values. The fetched version list in allMcVersions is not keyed this way.
    var name by remember(instance?.id) { mutableStateOf(instance?.name ?: "") }
    var allMcVersions by remember { mutableStateOf<List<String>>(emptyList()) }
    var selectedMc by remember(instance?.id) { mutableStateOf(instance?.mcVersion ?: "") }
    // Create mode starts on FABRIC. Edit mode starts on the type the instance resolves to.
    var selectedLoaderType by remember(instance?.id) { mutableStateOf(instance?.resolvedLoaderType() ?: LoaderType.FABRIC) }
    var selectedLoaderVersion by remember(instance?.id) { mutableStateOf(instance?.loaderVersion ?: "") }
    // Each snapshot toggle starts on only when editing an instance whose mcVersion passes the
    // matching snapshot check. Otherwise it starts off.
    var showSnapshots by remember(instance?.id) { mutableStateOf(instance != null && isNamedSnapshotMcVersion(instance.mcVersion)) }
    var showWeeklySnapshots by remember(instance?.id) { mutableStateOf(instance != null && isWeeklySnapshotMcVersion(instance.mcVersion)) }
    var stableFabricOnly by remember { mutableStateOf(false) }
    // Stays true until the one-time version fetch below finishes, whether it succeeds or fails.
    // While it is true, the Minecraft picker is disabled and saving is blocked.
    var catalogLoading by remember { mutableStateOf(true) }
    // The cached loader versions are read inside remember, so only the remember keys cause a
    // re-read. This revision is the key that brings newly fetched catalog entries into the
    // options.
    val loaderCatalogRevision by service.loaderVersionCatalogRevision.collectAsState()

    // Passing the instance's own mcVersion as includeVersion means the edit dialog can keep that
    // version in the picker list.
    val filteredVersions = remember(allMcVersions, showSnapshots, showWeeklySnapshots, instance?.mcVersion) {
        filterMcVersionsIncluding(
            allMcVersions,
            showNamedSnapshots = showSnapshots,
            showWeeklySnapshots = showWeeklySnapshots,
            includeVersion = instance?.mcVersion,
        )
    }

    // Starts a loader-version fetch whenever the Minecraft version or loader type changes. If no
    // version is chosen, or the type is VANILLA, create mode clears the loader version while edit
    // mode leaves it untouched.
    LaunchedEffect(selectedMc, selectedLoaderType) {
        if (selectedMc.isNotBlank() && selectedLoaderType != LoaderType.VANILLA) {
            service.ensureLoaderVersionsLoaded(selectedMc, selectedLoaderType)
        } else if (!isEdit) {
            selectedLoaderVersion = ""
        }
    }

    // Builds the loader-version choices from the service cache, which gives an empty list when
    // nothing is cached. For example, FABRIC with stableFabricOnly on keeps only the entries whose
    // stable flag is set, then maps them to version strings. VANILLA always gives an empty list.
    fun loaderVersionOptions(): List<String> {
        if (selectedMc.isBlank()) return emptyList()
        val options = when (selectedLoaderType) {
            LoaderType.VANILLA -> emptyList()
            LoaderType.FABRIC -> service.cachedLoaderVersions(selectedMc, selectedLoaderType).orEmpty()
                .let { source -> if (stableFabricOnly) source.filter(FabricLoaderVersionInfo::stable) else source }
                .map(FabricLoaderVersionInfo::version)
            else -> service.cachedLoaderVersions(selectedMc, selectedLoaderType).orEmpty()
                .map(FabricLoaderVersionInfo::version)
        }
        // Keep the instance's current loader version selectable even when the catalog does not list it.
        val mergeCurrent = instance?.loaderVersion
        // The current version is merged in only when the selected type matches the instance's own
        // type. For example, an instance on loader "x" that the catalog no longer lists gets ["x"]
        // followed by the catalog entries.
        if (
            mergeCurrent != null &&
            selectedLoaderType == instance.resolvedLoaderType() &&
            !options.contains(mergeCurrent)
        ) {
            return listOf(mergeCurrent) + options
        }
        return options
    }

    // Recomputed only when one of these keys changes, so typing in the name field does not re-read
    // the cache.
    val loaderVersionOptions = remember(
        selectedMc,
        selectedLoaderType,
        stableFabricOnly,
        loaderCatalogRevision,
        instance?.loaderVersion,
    ) {
        loaderVersionOptions()
    }
    // Counts as loading only while no options are available yet. When older cached options exist,
    // the picker stays usable while the service is still loading.
    val loadingVersions = service.isLoaderVersionsLoading(selectedMc, selectedLoaderType) &&
        loaderVersionOptions.isEmpty()

    // Runs once per dialog. Errors from the fetch are caught, and only those that ErrorFilter does
    // not treat as expected are reported. In create mode the first version that passes the
    // snapshot filter becomes the preselected one.
    LaunchedEffect(Unit) {
        catalogLoading = true
        runCatching { service.listMinecraftVersions() }
            .onSuccess { versions ->
                allMcVersions = versions
                if (!isEdit) {
                    selectedMc = filterMcVersions(
                        versions,
                        showNamedSnapshots = showSnapshots,
                        showWeeklySnapshots = showWeeklySnapshots,
                    ).firstOrNull().orEmpty()
                }
            }
            .onFailure { e ->
                if (!ErrorFilter.isExpected(e)) {
                    // Reached only for failures that ErrorFilter does not mark as expected. The
                    // text "Load MC versions" goes to the service with the exception.
                    service.reportError("Load MC versions", e)
                }
            }
        // Placed after runCatching, so the loading flag is cleared on failure too and the form
        // does not stay locked.
        catalogLoading = false
    }

    // After a toggle change or a new version list, a selection that dropped out of the filtered
    // list is replaced by the first remaining entry. If no entries remain, the selection becomes
    // empty. Create mode passes no includeVersion here.
    LaunchedEffect(showSnapshots, showWeeklySnapshots, allMcVersions, instance?.mcVersion) {
        val versions = filterMcVersionsIncluding(
            allMcVersions,
            showNamedSnapshots = showSnapshots,
            showWeeklySnapshots = showWeeklySnapshots,
            includeVersion = instance?.mcVersion.takeIf { isEdit },
        )
        if (selectedMc !in versions) {
            selectedMc = versions.firstOrNull().orEmpty()
        }
    }

    // VANILLA forces an empty loader version. Otherwise a selection still present in the options
    // is kept, and any other selection falls back to the first option. For example, with options
    // ["b", "c"] and "a" selected, the result is "b".
    LaunchedEffect(selectedLoaderType, loaderVersionOptions) {
        selectedLoaderVersion = when {
            selectedLoaderType == LoaderType.VANILLA -> ""
            selectedLoaderVersion in loaderVersionOptions -> selectedLoaderVersion
            else -> loaderVersionOptions.firstOrNull().orEmpty()
        }
    }

    // Repeats the fallback for non-VANILLA types when the stable-only toggle or the options
    // change. An empty option list gives an empty selection.
    LaunchedEffect(stableFabricOnly, loaderVersionOptions) {
        if (selectedLoaderType == LoaderType.VANILLA) return@LaunchedEffect
        if (selectedLoaderVersion !in loaderVersionOptions) {
            selectedLoaderVersion = loaderVersionOptions.firstOrNull().orEmpty()
        }
    }

    // Saving needs a non-blank trimmed name, a chosen Minecraft version and a finished catalog
    // load. A non-VANILLA type also needs a loader version, and its versions must not still be
    // loading with nothing to show.
    val canSave = name.trim().isNotEmpty() &&
        selectedMc.isNotBlank() &&
        !catalogLoading &&
        (selectedLoaderType == LoaderType.VANILLA ||
            (selectedLoaderVersion.isNotBlank() && !loadingVersions))

    GlassDialog(
        title = if (isEdit) s.editInstanceTitle else s.createInstanceTitle,
        onDismiss = onDismiss,
        confirmLabel = if (isEdit) s.editInstanceConfirm else s.createInstanceConfirm,
        onConfirm = {
            val loaderType = if (isEdit) instance!!.resolvedLoaderType() else selectedLoaderType
            val loaderVersion = if (loaderType != LoaderType.VANILLA) selectedLoaderVersion else null
            if (isEdit) {
                // The trailing lambda is handed to the service, and only that lambda calls onSaved
                // and onDismiss. This means the dialog stays open until the service invokes it.
                service.updateInstanceRuntimeAsync(
                    instanceId = instance!!.id,
                    name = name.trim(),
                    mcVersion = selectedMc,
                    loaderType = loaderType,
                    loaderVersion = loaderVersion,
                ) {
                    onSaved()
                    onDismiss()
                }
            } else {
                // Uses the same trimmed name, Minecraft version and loader values as the update
                // path. A VANILLA instance gets a null loader version.
                service.createBlankInstanceAsync(
                    name = name.trim(),
                    mcVersion = selectedMc,
                    loaderType = loaderType,
                    loaderVersion = loaderVersion,
                ) {
                    onSaved()
                    onDismiss()
                }
            }
        },
        confirmEnabled = canSave,
        modifier = Modifier.widthIn(min = 480.dp),
        maxWidth = if (compact) 560.dp else 680.dp,
        bodyMaxHeight = if (compact) 480.dp else 420.dp,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (isEdit) {
                Text(
                    s.editInstanceHint,
                    color = HfColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(s.createInstanceNameLabel) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            SettingsCompactToggleRow(
                title = s.createInstanceShowSnapshots,
                checked = showSnapshots,
                onCheckedChange = { showSnapshots = it },
            )
            SettingsCompactToggleRow(
                title = s.createInstanceShowWeeklySnapshots,
                checked = showWeeklySnapshots,
                onCheckedChange = { showWeeklySnapshots = it },
            )
            // Shows the loading placeholder while the catalog fetch runs. It stays disabled if the
            // filters leave no versions.
            HfSelect(
                label = s.createInstanceMcLabel,
                value = selectedMc,
                options = filteredVersions,
                onSelect = { selectedMc = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = if (catalogLoading) s.catalogLoading else s.createInstanceLoaderVersionEmpty,
                enabled = !catalogLoading && filteredVersions.isNotEmpty(),
                searchable = true,
                searchHint = s.searchPacks,
            )
            Text(
                text = s.createInstanceLoaderLabel,
                color = HfColors.muted,
                style = MaterialTheme.typography.labelMedium,
            )
            // In edit mode the loader type is shown as a selected chip with clicks turned off,
            // which matches onConfirm using the instance's own type.
            if (isEdit) {
                val loaderType = instance!!.resolvedLoaderType()
                LoaderTypeChip(
                    type = loaderType,
                    tag = tag,
                    label = loaderType.displayName(),
                    selected = true,
                    onClick = {},
                    modifier = Modifier.fillMaxWidth(),
                    clickable = false,
                )
            } else {
                LoaderTypeGridPicker(
                    tag = tag,
                    selected = selectedLoaderType,
                    onSelect = { type ->
                        selectedLoaderType = type
                        if (type != LoaderType.VANILLA && selectedMc.isNotBlank()) {
                            service.ensureLoaderVersionsLoaded(selectedMc, type)
                        }
                    },
                )
            }
            // The stable-only toggle appears only for FABRIC. Its value is kept when the type
            // changes, but loaderVersionOptions applies it only to FABRIC.
            if (selectedLoaderType == LoaderType.FABRIC) {
                SettingsCompactToggleRow(
                    title = s.createInstanceStableFabricOnly,
                    checked = stableFabricOnly,
                    onCheckedChange = { stableFabricOnly = it },
                )
            }
            if (selectedLoaderType != LoaderType.VANILLA) {
                // Disabled while loading or when there are no options. Search is turned on only
                // when there are more than 8 options.
                HfSelect(
                    label = s.createInstanceLoaderVersionLabel,
                    value = selectedLoaderVersion,
                    options = loaderVersionOptions,
                    onSelect = { selectedLoaderVersion = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = when {
                        // Both placeholder cases after loading show the same empty-list string.
                        loadingVersions -> s.versionPickerLoading
                        loaderVersionOptions.isEmpty() -> s.createInstanceLoaderVersionEmpty
                        else -> s.createInstanceLoaderVersionEmpty
                    },
                    enabled = !loadingVersions && loaderVersionOptions.isNotEmpty(),
                    searchable = loaderVersionOptions.size > 8,
                )
            }
        }
    }
}

/**
 * Opens the shared dialog in create mode by leaving instance as null.
 */
@Composable
fun CreateInstanceDialog(
    service: LauncherService,
    tag: String,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
    compact: Boolean = false,
) = InstanceRuntimeDialog(
    service = service,
    tag = tag,
    onDismiss = onDismiss,
    onSaved = onSaved,
    compact = compact,
)

/**
 * Opens the shared dialog in edit mode with the given instance, which is non-null here.
 */
@Composable
fun EditInstanceDialog(
    service: LauncherService,
    tag: String,
    instance: LauncherInstance,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
    compact: Boolean = false,
) = InstanceRuntimeDialog(
    service = service,
    tag = tag,
    instance = instance,
    onDismiss = onDismiss,
    onSaved = onSaved,
    compact = compact,
)

/**
 * Lays out every LoaderType entry in rows of `columns` chips, each with equal weight. For example,
 * 5 entries in 3 columns give a row of 3 and a row of 2, and the second row gets one spacer so its
 * chips stay the same width as the first row's.
 */
@Composable
private fun LoaderTypeGridPicker(
    tag: String,
    selected: LoaderType,
    onSelect: (LoaderType) -> Unit,
    columns: Int = 3,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        LoaderType.entries.chunked(columns).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { type ->
                    LoaderTypeChip(
                        tag = tag,
                        type = type,
                        label = type.displayName(),
                        selected = selected == type,
                        onClick = { onSelect(type) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // Fills a short last row with weighted spacers. A full row repeats zero times.
                repeat(columns - row.size) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Draws one loader option as an icon over a one-line, ellipsized label. A selected chip gets a
 * mint tint and border. When clickable is false the click handler is left off and onClick is never
 * called.
 */
@Composable
fun LoaderTypeChip(
    type: LoaderType,
    tag: String,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    clickable: Boolean = true,
) {
    val bg = if (selected) HfColors.mint.copy(alpha = 0.15f) else HfColors.cardHover
    val borderColor = if (selected) HfColors.mint.copy(alpha = 0.45f) else HfColors.border
    val shape = RoundedCornerShape(12.dp)
    // The modifier is clipped before the clickable is added, so the touch ripple stays inside the
    // rounded corners.
    val chipModifier = modifier
        .clip(shape)
        .then(
            if (clickable) Modifier.clickable(onClick = onClick) else Modifier,
        )
    Surface(modifier = chipModifier, shape = shape, color = bg, border = BorderStroke(1.dp, borderColor)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The tag string goes to LoaderIcon as its version argument, and the label is reused
            // as the content description.
            LoaderIcon(
                type = type,
                version = tag,
                contentDescription = label,
                size = 26.dp,
            )
            Text(
                label,
                color = if (selected) HfColors.mint else HfColors.muted,
                style = MaterialTheme.typography.labelSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
