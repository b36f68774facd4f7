/*
 * Builds the skin browser's list tabs as Compose panes over one adaptive grid: the catalog, the
 * community gallery with the user's own submissions, and the local library. Each remote pane keeps
 * its state in remembered variables and loads inside a LaunchedEffect keyed on a counter, so the
 * retry button bumps the counter to rerun the load. Grid content picks one state in a fixed order:
 * error, then loading, then empty, then data, with messages placed in full-width rows. Tiles wrap
 * each item in a SkinPick, highlight the one whose key matches controller.selected, and pass
 * clicks to remembered action objects.
 */
package dev.dorravo.launcher.ui.screens.skins

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.platform.UrlOpener
import dev.dorravo.launcher.profile.CatalogSkin
import dev.dorravo.launcher.profile.MySkinSubmission
import dev.dorravo.launcher.profile.UnauthorizedException
import dev.dorravo.launcher.skins.LocalSkin
import dev.dorravo.launcher.skins.slim
import dev.dorravo.launcher.ui.state.rememberRemoteSkin
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import dev.dorravo.launcher.profile.CommunitySkin
import dev.dorravo.launcher.profile.SkinCatalog
import dev.dorravo.launcher.profile.SkinSort
import dev.dorravo.launcher.ui.components.GhostButton
import dev.dorravo.launcher.ui.components.HfFilterChip
import dev.dorravo.launcher.ui.components.HfSearchField
import dev.dorravo.launcher.ui.components.HfTabItem
import dev.dorravo.launcher.ui.components.HfTabs
import dev.dorravo.launcher.ui.theme.HfColors
import kotlinx.coroutines.delay

/** Адаптивная сетка плиток шириной от 136 dp. */
@Composable
private fun SkinGrid(modifier: Modifier, content: LazyGridScope.() -> Unit) {
    // Adaptive columns fit as many 136 dp cells as the width allows and share out the spare space.
    // For example, 600 dp with 10 dp gaps gives 4 columns, since 4×136+3×10=574 fits and 5 columns
    // would need 720.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 136.dp),
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

private fun LazyGridScope.fullRow(content: @Composable () -> Unit) {
    // maxLineSpan is the current column count, so this item fills a whole row however many columns
    // the adaptive grid chose; messages and the load-more button rely on it.
    item(span = { GridItemSpan(maxLineSpan) }) { content() }
}

/**
 * The caller's onRetry only bumps that pane's effect key; the reload happens in the pane's
 * LaunchedEffect, not here.
 */
@Composable
private fun LoadError(text: String, onRetry: () -> Unit) = Column(
    modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 24.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.spacedBy(8.dp),
) {
    Text(text, color = HfColors.gold)
    GhostButton("Повторить", onRetry)
}

/**
 * Centred muted message used for every empty-list state in this file.
 */
@Composable
internal fun Empty(text: String) = Box(
    modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 32.dp),
    contentAlignment = Alignment.Center,
) { Text(text, color = HfColors.muted) }

/** Сообщение вкладки: ошибки кабинета отдаём как есть, остальное — с пояснением. */
private fun loadErrorText(e: Exception): String = when (e) {
    is UnauthorizedException -> e.message.orEmpty()
    else -> "Не удалось загрузить. ${e.message.orEmpty()}"
}

/** Вкладка «Каталог»: скины с фильтром по категориям. */
@Composable
fun SkinCatalogPane(controller: SkinsController, modifier: Modifier = Modifier) {
    // Null means nothing has loaded yet, and the grid shows the loading hint until a fetch
    // succeeds.
    var catalog by remember { mutableStateOf<SkinCatalog?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only the changes of this value matter: it is a LaunchedEffect key, so each increment cancels
    // and restarts the fetch.
    var retry by remember { mutableIntStateOf(0) }
    // Null stands for the "Все" chip; choosing a category filters the loaded list locally and
    // never refetches.
    var category by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(retry) {
        // Clearing the error first lets the grid fall back to the earlier catalog, or to the
        // loading hint, while the retry runs.
        error = null
        try {
            catalog = controller.library.fetchSkinCatalog()
        } catch (e: Exception) {
            error = loadErrorText(e)
        }
    }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The chip row appears only after a catalog with at least one category has loaded.
        catalog?.takeIf { it.categories.isNotEmpty() }?.let { data ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                HfFilterChip("Все", category == null, { category = null })
                data.categories.forEach { name ->
                    HfFilterChip(name, category == name, { category = name })
                }
            }
        }
        SkinGrid(Modifier.weight(1f)) {
            // Copied into a plain val because delegated state can't be smart-cast; for the same
            // reason error needs !! below.
            val data = catalog
            when {
                error != null -> fullRow {
                    LoadError(error!!, onRetry = { retry++ })
                }
                data == null -> fullRow { LoadingHint() }
                else -> {
                    // With category "Fantasy" only skins whose category equals it exactly stay;
                    // with null every skin stays.
                    val visible = data.skins.filter { category == null || it.category == category }
                    // Adding items over the empty list afterwards adds nothing, so only the
                    // message shows.
                    if (visible.isEmpty()) fullRow { Empty("Скинов не найдено.") }
                    // Keying by id keeps each tile's remembered state with its skin when the
                    // filter reshuffles positions.
                    items(visible, key = { it.id }) { skin ->
                        CatalogTile(skin, controller)
                    }
                }
            }
        }
    }
}

/** Вкладка «Сообщество»: галерея + «Мои публикации». */
@Composable
fun SkinCommunityPane(controller: SkinsController, modifier: Modifier = Modifier) {
    // 0 is the gallery and 1 is the submissions. Only the chosen child is composed, so switching
    // away drops its remembered state, and coming back starts its load again.
    var tab by remember { mutableIntStateOf(0) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HfTabs(
            items = listOf(HfTabItem("Галерея"), HfTabItem("Мои публикации")),
            selectedIndex = tab,
            onSelect = { tab = it },
        )
        if (tab == 0) CommunityGallery(controller, Modifier.weight(1f))
        else MySubmissions(controller, Modifier.weight(1f))
    }
}

/** Галерея сообщества с сортировкой, поиском и подгрузкой следующих страниц. */
@Composable
private fun CommunityGallery(controller: SkinsController, modifier: Modifier) {
    // Null means the first page hasn't arrived yet.
    var skins by remember { mutableStateOf<List<CommunitySkin>?>(null) }
    var query by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var sort by remember { mutableStateOf(SkinSort.NEWEST) }
    // The last page number merged into skins; load-more asks for the page after it.
    var page by remember { mutableIntStateOf(1) }
    var hasMore by remember { mutableStateOf(false) }
    var loadingMore by remember { mutableStateOf(false) }
    var reloadCount by remember { mutableIntStateOf(0) }
    // 0 means "never requested"; each click increments it to launch the second effect.
    var loadMoreRequest by remember { mutableIntStateOf(0) }

    // Первая страница перезагружается при смене сортировки, поиска, по
    // «Повторить» и при смене ревизии сообщества у контроллера.
    LaunchedEffect(sort, query, reloadCount, controller.communityRevision) {
        // Пока пишут — не дёргаем сервер на каждой букве.
        if (query.isNotEmpty()) delay(350)
        // A keystroke changes the query key and cancels this coroutine mid-delay, so only a query
        // left unchanged for 350 ms reaches this point.
        error = null
        try {
            val result = controller.library.fetchCommunitySkins(sort, query, 1)
            // The whole list is replaced. Skins isn't reset beforehand, so the old results stay
            // visible until the response arrives.
            skins = result.skins
            // Resetting to 1 makes the next load-more ask for page 2 of the new sort or query.
            page = 1
            hasMore = result.hasMore
        } catch (e: Exception) {
            error = loadErrorText(e)
        }
    }
    // Следующая страница подклеивается к уже загруженным, а не заменяет их.
    LaunchedEffect(loadMoreRequest) {
        // The effect also runs on first composition with key 0, and this return stops it from
        // fetching page 2 before any click.
        if (loadMoreRequest == 0) return@LaunchedEffect
        loadingMore = true
        try {
            // Sort and query are read when the click's effect starts.
            val result = controller.library.fetchCommunitySkins(sort, query, page + 1)
            val current = skins.orEmpty()
            // Items already present are dropped by id, e.g. one shifted from page 1 onto page 2 by
            // a new upload. Without this, items() below would get a duplicate key, which lazy
            // grids reject.
            skins = current + result.skins.filter { incoming -> current.none { it.id == incoming.id } }
            // The page comes from the response rather than from page + 1.
            page = result.page
            hasMore = result.hasMore
        } catch (e: Exception) {
            // Первая страница от этого не пострадала: показываем ошибку, не стирая список.
            controller.showError(loadErrorText(e))
        } finally {
            // In finally, so the button leaves its loading state after success, failure or
            // cancellation.
            loadingMore = false
        }
    }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            HfTabs(
                items = listOf(HfTabItem("Новые"), HfTabItem("Популярные")),
                selectedIndex = if (sort == SkinSort.NEWEST) 0 else 1,
                onSelect = { sort = if (it == 0) SkinSort.NEWEST else SkinSort.POPULAR },
            )
            // Each edit changes the query key, restarting the first-page effect and its debounce.
            HfSearchField(query, { query = it }, "Название или автор", Modifier, true)
        }
        SkinGrid(Modifier.weight(1f)) {
            val data = skins
            when {
                error != null -> fullRow {
                    // Bumping reloadCount reruns only the first-page effect.
                    LoadError(error!!, onRetry = { reloadCount++ })
                }
                data == null -> fullRow { LoadingHint() }
                // A blank query means the gallery itself is empty; otherwise the search found
                // nothing.
                data.isEmpty() -> fullRow {
                    Empty(
                        if (query.isBlank()) "Пока никто ничего не опубликовал. Будьте первым!"
                        else "Ничего не нашлось.",
                    )
                }
                else -> {
                    items(data, key = { it.id }) { skin ->
                        CommunityTile(skin, controller)
                    }
                    // The button shows only while the last response reported more pages, and
                    // loadingMore is handed to it during the fetch.
                    if (hasMore) fullRow {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            GhostButton(
                                "Показать ещё",
                                onClick = { loadMoreRequest++ },
                                loading = loadingMore,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * approved and rejected get their own labels; any other status string shows as under review in
 * gold.
 */
private fun submissionStatus(status: String): Pair<String, Color> = when (status) {
    "approved" -> "Опубликован" to HfColors.mint
    "rejected" -> "Отклонён" to HfColors.danger
    else -> "На проверке" to HfColors.gold
}

/** «Мои публикации» с подсказкой, откуда можно опубликовать скин. */
@Composable
private fun MySubmissions(controller: SkinsController, modifier: Modifier) {
    // The list itself lives in controller.submissions; this pane keeps only the error and retry
    // state.
    var error by remember { mutableStateOf<String?>(null) }
    var retry by remember { mutableIntStateOf(0) }

    LaunchedEffect(retry) {
        error = null
        try {
            // The result isn't used here; the grid reads controller.submissions instead.
            controller.reloadSubmissions()
        } catch (e: Exception) {
            error = loadErrorText(e)
        }
    }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "Опубликовать можно скин из «Мои скины» или из редактора. " +
                "Скины проходят проверку модератором.",
            color = HfColors.muted,
        )
        SkinGrid(Modifier.weight(1f)) {
            // Null is treated as still loading, as in the other panes.
            val data = controller.submissions
            when {
                error != null -> fullRow {
                    LoadError(error!!, onRetry = { retry++ })
                }
                data == null -> fullRow { LoadingHint() }
                data.isEmpty() -> fullRow {
                    Empty("Публикаций пока нет. Откройте «Сообщество» и добавьте скин.")
                }
                else -> {
                    items(data, key = { it.id }) { item ->
                        SubmissionTile(item, controller)
                    }
                }
            }
        }
    }
}

/**
 * Any source not listed, including unknown strings, is labelled "Файл".
 */
private fun sourceLabel(source: String): String = when (source) {
    "account" -> "Аккаунт"
    "editor" -> "Редактор"
    "community" -> "Сообщество"
    "catalog" -> "Каталог"
    else -> "Файл"
}

/** Вкладка «Мои скины»: локальная библиотека, редактор и импорт PNG. */
@Composable
fun MySkinsPane(controller: SkinsController, modifier: Modifier = Modifier) {
    // The Unit key runs this once each time the pane enters composition, so reopening the tab
    // reloads the folder.
    LaunchedEffect(Unit) { controller.reloadLocal() }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Disabled while controller.busy is set.
            GhostButton("Импорт PNG…", {
                // A null pick result, as when the dialog is cancelled, skips the import.
                UrlOpener.pickFile("Выберите скин (PNG)")?.let(controller::importFile)
            }, enabled = !controller.busy)
            GhostButton("Нарисовать новый", {
                controller.guardEdits {
                    SkinEditorSession.state.newMannequin(false)
                    controller.tab = 3
                }
            })
            GhostButton("Открыть папку", {
                // The skins folder path is passed to openUrl as a string.
                UrlOpener.openUrl(LauncherPaths.skinsDir.toString())
            })
        }
        SkinGrid(Modifier.weight(1f)) {
            val local = controller.localSkins
            // The folder is read from controller state filled by reloadLocal above.
            if (local.isEmpty()) fullRow { Empty("Папка пуста. Импортируйте PNG или создайте скин в редакторе.") }
            items(local, key = { it.id }) { skin ->
                LocalTile(skin, controller)
            }
        }
    }
}

/** Индикатор загрузки вкладки. */
@Composable
private fun LoadingHint() {
    // Placed in a full-width row by each pane while its data is null.
    Box(
      modifier = Modifier.fillMaxWidth().padding(24.dp),
      contentAlignment = Alignment.Center,
    ) {
      CircularProgressIndicator(modifier = Modifier.size(22.dp), color = HfColors.mint)
    }
}

@Composable
private fun CatalogTile(s: CatalogSkin, controller: SkinsController) {
        // The pick's key is compared with controller.selected to decide the highlight.
        val pick = SkinPick.Catalog(s)
        // The remote state is read through .value, so the tile recomposes when the texture
        // arrives. A blank category falls back to the model label.
        val remote = rememberRemoteSkin(s.textureUrl)
        SkinTile(
            skin = remote.value,
            slim = pick.slim,
            title = s.name,
            subtitle = s.category.ifBlank { modelLabel(pick.slim) },
            selected = controller.selected?.key == pick.key,
            onClick = remember(controller, pick) { SelectCatalogSkin(controller, pick) },
        )
}

@Composable
private fun CommunityTile(item: CommunitySkin, controller: SkinsController) {
        val skin = SkinPick.Community(item)
        val decoded by rememberRemoteSkin(item.url)
        // A pending like override takes precedence over the item's own like fields.
        val liked = controller.likeOverrides[item.id] ?: item
        // likeCount and likedByMe come from the override when one exists, so the count shown
        // follows it rather than the fetched item.
        SkinTile(
            skin = decoded,
            slim = skin.slim,
            title = item.name,
            subtitle = item.author.takeIf { it.isNotBlank() },
            selected = controller.selected?.key == skin.key,
            onClick = remember(controller, skin) { CommunitySelectAction(controller = controller, pick = skin) },
            likeCount = liked.likes,
            likedByMe = liked.likedByMe,
        )
}

@Composable
private fun SubmissionTile(s: MySkinSubmission, controller: SkinsController) {
        val pick = SkinPick.Submission(s)
        val remote = rememberRemoteSkin(s.url)
        val (badgeLabel, badgeColor) = submissionStatus(s.status)
        val preview = remote.value
        // Rejected submissions show the reject reason instead of the model label
        val details = if (s.status == "rejected") s.rejectReason ?: "Без причины" else modelLabel(pick.slim)
        // Likes are shown only for approved submissions; other statuses pass null.
        SkinTile(
            skin = preview,
            slim = pick.slim,
            title = s.name,
            subtitle = details,
            selected = controller.selected?.key == pick.key,
            onClick = remember(controller, pick) { SubmissionSelectAction(controller, pick) },
            likeCount = if (s.status == "approved") s.likes else null,
            badge = { StatusBadge(label = badgeLabel, color = badgeColor) },
        )
}

@Composable
private fun LocalTile(item: LocalSkin, controller: SkinsController) {
        val skin = SkinPick.Local(item)
        val image by rememberLocalSkin(controller, item)
        // The subtitle joins the source label and the model label, e.g. "Редактор · " followed by
        // the model label.
        SkinTile(
            skin = image,
            slim = item.slim,
            title = item.name,
            subtitle = "${sourceLabel(item.source)} · ${modelLabel(item.slim)}",
            selected = controller.selected?.key == skin.key,
            onClick = remember(controller, skin) { LocalSelectAction(controller = controller, pick = skin) },
        )
}

/**
 * A function object rather than a lambda; the tile remembers it keyed on the controller and the
 * pick, so one instance is reused until either of them changes.
 */
internal class SubmissionSelectAction(
    private val controller: SkinsController,
    private val pick: SkinPick.Submission,
) : () -> Unit {
    /**
     * Selecting only assigns the pick; tiles compare its key with their own to show the highlight.
     */
    override fun invoke() {
        controller.selected = pick
    }
}
