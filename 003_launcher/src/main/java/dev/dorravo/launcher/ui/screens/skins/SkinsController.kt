/*
 * Holds the skin hub's shared Compose state and runs the hub's skin actions through one
 * busy-guarded coroutine path. act sets busy, clears status and launches a SkinActionRunner. The
 * runner turns the action's returned text into an info status and an exception into an error
 * status, calling onUnauthorized first for UnauthorizedException, and it clears busy in every
 * case. The helper classes below are suspend function objects passed to withContext or act to do
 * the storage, network or file work. Most actions then call reloadLocal or reloadSubmissions so
 * the lists and the selection match storage.
 */
package dev.dorravo.launcher.ui.screens.skins

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import dev.dorravo.launcher.profile.LauncherApiClient
import dev.dorravo.launcher.profile.CommunitySkin
import dev.dorravo.launcher.profile.MySkinSubmission
import dev.dorravo.launcher.profile.SkinRef
import dev.dorravo.launcher.profile.SkinService
import dev.dorravo.launcher.skins.LocalSkin
import dev.dorravo.launcher.skins.SkinStorage
import dev.dorravo.launcher.ui.state.PlayerSkinStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import dev.dorravo.launcher.profile.UnauthorizedException
import java.nio.file.Files
import java.nio.file.Path

/**
 * The skin hub's shared state holder: the fields every tab reads,
 * and the actions more than one tab triggers.
 */
class SkinsController(
    val cabinet: LauncherApiClient,
    val library: SkinService,
    val store: SkinStorage,
    private val scope: CoroutineScope,
    private val gameRunning: () -> Boolean,
    internal val onUnauthorized: () -> Unit,
) {
    /**
     * Tab index; SkinEditorOpen sets it to 3 once a skin has loaded into the editor.
     */
    var tab by mutableIntStateOf(0)

    /**
     * Current pick; rename, delete, like and reload paths update it or clear it so it never points
     * at a stale entry.
     */
    var selected by mutableStateOf<SkinPick?>(null)

    /** (message, isError) feedback; cleared whenever a new action
     * starts. */
    var status by mutableStateOf<Pair<String, Boolean>?>(null)

    /** True while an action started through [act] is in flight. */
    var busy by mutableStateOf(false)

    /** What (if anything) the screen should pop up. */
    internal var dialog by mutableStateOf<SkinDialog?>(null)

    /** The local collection. */
    var localSkins: List<LocalSkin> by mutableStateOf(emptyList())
        /**
         * Only reloadLocal writes this list.
         */
        private set

    /** This player's own submissions. */
    var submissions: List<MySkinSubmission>? by mutableStateOf(null)
        /**
         * Stays null until the first reloadSubmissions completes, so readers can tell "not loaded"
         * from an empty list.
         */
        private set

    /** Bumped whenever a publish or a submission delete lands. */
    var communityRevision by mutableIntStateOf(0)
        /**
         * publish and deleteSubmission increment this only after their server call and the
         * submissions reload both succeed.
         */
        private set

    /** Like overrides keyed by skin id. */
    val likeOverrides: SnapshotStateMap<String, CommunitySkin> = mutableStateMapOf()

    /**
     * The Boolean in the pair is the isError flag: false here, true in showError.
     */
    fun showInfo(text: String) { status = text to false }
    fun showError(text: String) { status = text to true }

    /**
     * Only one action runs at a time: a call made while busy is dropped, not queued. A non-null
     * result becomes an info message, while null leaves status cleared.
     */
    fun act(action: suspend () -> String?) {
        if (busy) return
        busy = true
        status = null
        // SkinActionRunner has the shape suspend (CoroutineScope) -> Unit, so it can be passed
        // directly as the launch block.
        scope.launch(block = SkinActionRunner(action, this))
    }

    /**
     * Reads the list on the IO dispatcher, then looks a Local selection up again by id so it
     * carries fresh metadata. If the skin is gone, find returns null and the selection is cleared.
     * Selections of other kinds are left alone.
     */
    suspend fun reloadLocal() {
        localSkins = withContext(Dispatchers.IO) { store.listSkins() }
        (selected as? SkinPick.Local)?.let { was ->
            selected = localSkins.find { it.id == was.skin.id }?.let(SkinPick::Local)
        }
    }

    /** Fire-and-forget variant of [reloadLocal], for callers that
     * aren't already inside a coroutine. */
    fun reloadLocalAsync() {
        // Runs outside act, so it neither sets busy nor reports errors through status.
        scope.launch { reloadLocal() }
    }

    suspend fun reloadSubmissions() {
        // Exceptions propagate, so inside act they become error messages and the following steps
        // are skipped.
        submissions = library.fetchMySubmissions()
    }

    /**
     * SkinBytesLoader picks the source by pick type and runs on the IO dispatcher.
     */
    suspend fun bytesOf(pick: SkinPick): ByteArray =
        withContext(Dispatchers.IO, SkinBytesLoader(pick, this))

    /**
     * gameRunning is checked when the action finishes, not when it started.
     */
    private fun appliedMessage() = if (gameRunning()) {
        "Скин применён — в игре обновится в течение ~15 секунд."
    } else {
        "Скин применён. Он будет виден в игре."
    }

    fun apply(pick: SkinPick) {
        act {
            // A failed download is tolerated here. Catalog, community and approved submission
            // picks are applied by id and need no bytes, so only the upload branches fail when
            // bytes is null.
            val bytes = runCatching { bytesOf(pick) }.getOrNull()
            // For example, a pick with slim = true is sent as "slim", and any other as "classic".
            val model = if (pick.slim) "slim" else "classic"
            when (pick) {
                is SkinPick.Catalog -> library.applySkin(SkinRef.CATALOG, pick.skin.id)
                is SkinPick.Community -> library.applySkin(SkinRef.COMMUNITY, pick.skin.id)
                // An approved submission is fetched by id like any
                // community skin; otherwise its own PNG is uploaded.
                is SkinPick.Submission -> if (pick.skin.status == "approved") {
                    // An approved submission is applied as a COMMUNITY reference, using its own
                    // id.
                    library.applySkin(SkinRef.COMMUNITY, pick.skin.id)
                } else {
                    cabinet.uploadSkin(
                        bytes ?: error("Не удалось скачать скин."),
                        model,
                    )
                }
                is SkinPick.Local -> cabinet.uploadSkin(
                    bytes ?: error("Файл скина пропал из коллекции."),
                    model,
                )
            }
            // A local copy is kept only when the download above succeeded.
            if (bytes != null) keepCopy(bytes, pick)
            // A failed refresh is ignored, so an apply that succeeded still reports success.
            runCatching { PlayerSkinStore.refresh(cabinet) }
            // Reloads so the copy just saved by keepCopy appears in the collection.
            reloadLocal()
            appliedMessage()
        }
    }

    /**
     * Uploads the given PNG directly, without saving a local copy or reloading the collection.
     */
    fun applyPng(png: ByteArray, slim: Boolean) {
        act {
            cabinet.uploadSkin(png, if (slim) "slim" else "classic")
            runCatching { PlayerSkinStore.refresh(cabinet) }
            appliedMessage()
        }
    }

    private suspend fun keepCopy(bytes: ByteArray, pick: SkinPick) {
        // Sets the source label: catalog picks become "catalog", community picks and submissions
        // become "community", and local picks keep their existing source.
        val source = when (pick) {
            is SkinPick.Catalog -> "catalog"
            is SkinPick.Community, is SkinPick.Submission -> "community"
            is SkinPick.Local -> pick.skin.source
        }
        withContext(Dispatchers.IO) {
            // runCatching discards errors from saveSkin, so keepCopy does not throw when a save
            // fails.
            runCatching { store.saveSkin(bytes, pick.name, if (pick.slim) "slim" else "classic", source) }
        }
    }

    /** Copy any pick into the local collection without applying
     * it. */
    fun saveToMine(pick: SkinPick) {
        act {
            // Unlike apply, a bytesOf failure here propagates and the runner shows it as an error.
            keepCopy(bytesOf(pick), pick)
            reloadLocal()
            "Сохранено в «Мои скины»."
        }
    }

    fun importFile(path: String) {
        act {
            // The import runs on the IO dispatcher; a bad path or a failed import throws and skips
            // the reload and the selection change.
            val skin = withContext(Dispatchers.IO, SkinFileImport(this, path))
            reloadLocal()
            // The selection uses the LocalSkin returned by the import, not the instance loaded by
            // reloadLocal.
            selected = SkinPick.Local(skin)
            "Скин «${skin.name}» добавлен в коллекцию."
        }
    }

    fun rename(skin: LocalSkin, name: String) {
        act {
            withContext(Dispatchers.IO, LocalSkinRename(this, skin, name))
            reloadLocal()
            // Returning null shows no message; the status stays cleared from act.
            null
        }
    }

    fun setLocalModel(skin: LocalSkin, slim: Boolean) {
        act {
            withContext(Dispatchers.IO, LocalSkinModelChange(this, skin, slim))
            reloadLocal()
            null
        }
    }

    fun deleteLocal(skin: LocalSkin) {
        act {
            withContext(Dispatchers.IO, LocalSkinDelete(this, skin))
            (selected as? SkinPick.Local)?.takeIf { it.skin.id == skin.id }?.let { selected = null }
            reloadLocal()
            "Скин удалён из коллекции."
        }
    }

    fun export(pick: SkinPick, dest: String) {
        act {
            val bytes = bytesOf(pick)
            // Files.write with default options creates the file or truncates an existing one at
            // dest.
            withContext(Dispatchers.IO, SkinBytesExport(dest, bytes))
            "Сохранено: $dest"
        }
    }

    fun publish(png: ByteArray, name: String, slim: Boolean) {
        act {
            // The upload comes first; if it throws, the submissions are not reloaded and
            // communityRevision is not bumped.
            library.uploadSkin(png, name, if (slim) "slim" else "classic")
            reloadSubmissions()
            communityRevision++
            "Отправлено на проверку. Скин появится в галерее после одобрения модератором."
        }
    }

    fun deleteSubmission(submission: MySkinSubmission) {
        act {
            // If the server delete throws, the selection, the list and the revision stay
            // untouched.
            library.deleteSkin(submission.id)
            (selected as? SkinPick.Submission)
                ?.takeIf { it.skin.id == submission.id }
                ?.let { selected = null }
            reloadSubmissions()
            communityRevision++
            "Публикация удалена."
        }
    }

    fun toggleLike(skin: CommunitySkin) {
        act {
            // Requests the opposite of the current liked state; the reply supplies the new like
            // count and liked flag.
            val updated = library.likeSkin(skin.id, !skin.likedByMe)
            // For example, likes = 4 with likedByMe = false, followed by a reply of 5 and true,
            // gives next with likes = 5 and likedByMe = true.
            val next = skin.copy(likes = updated.likes, likedByMe = updated.liked)
            (selected as? SkinPick.Community)?.takeIf { it.skin.id == skin.id }?.let {
                selected = SkinPick.Community(next)
            }
            likeOverrides[skin.id] = next
            null
        }
    }

    /** Opens the editor for [pick], asking first if unsaved edits
     * would be lost. */
    fun edit(pick: SkinPick) = guardEdits {
        // SkinEditorOpen is a suspend () -> String?, so it is passed to act as the action itself.
        act(SkinEditorOpen(this, pick))
    }

    /** Runs [then] immediately if there's nothing to lose, or
     * after an explicit discard-confirmation otherwise. */
    fun guardEdits(then: () -> Unit) {
        // When the editor is dirty, [then] is stored in the dialog to run after the user confirms;
        // otherwise it runs at once.
        if (SkinEditorSession.state.dirty) dialog = SkinDialog.DiscardEdits(then) else then()
    }
}

/** Выполняет действие: показывает его сообщение или ошибку, затем снимает флаг занятости. */
internal class SkinActionRunner(
    private val action: suspend () -> String?,
    private val controller: SkinsController,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs the action and maps its outcome to the controller's status.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // A null result leaves status null.
            action()?.let(controller::showInfo)
        } catch (e: UnauthorizedException) {
            // onUnauthorized runs before the error is shown; a null message becomes an empty error
            // text.
            controller.onUnauthorized()
            controller.showError(e.message.orEmpty())
        } catch (e: Exception) {
            // A null or blank message is replaced by a generic error text.
            controller.showError(e.message?.takeIf(String::isNotBlank) ?: "Что-то пошло не так.")
        } finally {
            // finally clears busy even when the action throws or is cancelled, so later act calls
            // are not blocked.
            controller.busy = false
        }
    }
}

/** Байты скина выбранной записи (Local — из локальной коллекции). Бросает при неудаче. */
internal class SkinBytesLoader(
    private val pick: SkinPick,
    private val controller: SkinsController,
) : suspend (CoroutineScope) -> ByteArray {
    /**
     * A Local pick is read from the store and throws if it is missing; the other picks are
     * downloaded, with Catalog using textureUrl and the rest using url.
     */
    override suspend fun invoke(scope: CoroutineScope): ByteArray = when (pick) {
        is SkinPick.Local -> controller.store.readSkinBytes(pick.skin.id) ?: error("Файл скина пропал из коллекции.")
        is SkinPick.Catalog -> controller.library.downloadSkin(pick.skin.textureUrl)
        is SkinPick.Community -> controller.library.downloadSkin(pick.skin.url)
        is SkinPick.Submission -> controller.library.downloadSkin(pick.skin.url)
    }
}

/** Удалить локальный скин. */
internal class LocalSkinDelete(
    private val controller: SkinsController,
    private val skin: LocalSkin,
) : suspend (CoroutineScope) -> Boolean {
    /**
     * deleteLocal ignores the Boolean returned here.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean = controller.store.deleteSkin(skin.id)
}

/** Открыть скин в редакторе: байты/метаданные → [SkinEditorSession], затем смена вкладки. */
internal class SkinEditorOpen(
    private val controller: SkinsController,
    private val pick: SkinPick,
) : suspend () -> String? {
    override suspend fun invoke(): String? {
        val bytes = controller.bytesOf(pick)
        // Only Local picks pass an id to the editor; every other pick passes null.
        val localId = (pick as? SkinPick.Local)?.skin?.id
        // When loadPng returns false, an exception is thrown and the tab does not change.
        if (!SkinEditorSession.state.loadPng(bytes, pick.slim, pick.name, localId)) {
            error("Не удалось открыть скин.")
        }
        // The tab switches only after a successful load.
        controller.tab = 3
        return null
    }
}

/** Сохранить байты скина на диск. */
internal class SkinBytesExport(
    private val dest: String,
    private val bytes: ByteArray,
) : suspend (CoroutineScope) -> Path {
    /**
     * Returns the written path, which export ignores.
     */
    override suspend fun invoke(scope: CoroutineScope): Path = Files.write(Path.of(dest), bytes)
}

/** Импорт скина из файла в локальную коллекцию. */
internal class SkinFileImport(
    private val controller: SkinsController,
    private val path: String,
) : suspend (CoroutineScope) -> LocalSkin {
    /**
     * Path.of throws on a malformed path string; the runner catches this and shows it as an error.
     */
    override suspend fun invoke(scope: CoroutineScope): LocalSkin = controller.store.importSkin(Path.of(path))
}

/** Переименовать локальный скин. */
internal class LocalSkinRename(
    private val controller: SkinsController,
    private val skin: LocalSkin,
    private val name: String,
) : suspend (CoroutineScope) -> LocalSkin? {
    /**
     * Passes only the name argument to updateSkin; rename ignores the LocalSkin returned.
     */
    override suspend fun invoke(scope: CoroutineScope): LocalSkin? = controller.store.updateSkin(skin.id, name = name)
}

/** Сменить модель локального скина (classic/slim). */
internal class LocalSkinModelChange(
    private val controller: SkinsController,
    private val skin: LocalSkin,
    private val slim: Boolean,
) : suspend (CoroutineScope) -> LocalSkin? {
    override suspend fun invoke(scope: CoroutineScope): LocalSkin? =
        controller.store.updateSkin(skin.id, model = if (slim) "slim" else "classic")
}
