package dev.dorravo.launcher.ui.screens.skins

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import dev.dorravo.launcher.profile.CabinetClient
import dev.dorravo.launcher.profile.CommunitySkin
import dev.dorravo.launcher.profile.MySkinSubmission
import dev.dorravo.launcher.profile.SkinLibrary
import dev.dorravo.launcher.profile.SkinSource
import dev.dorravo.launcher.skins.LocalSkin
import dev.dorravo.launcher.skins.LocalSkinStore
import dev.dorravo.launcher.ui.state.PlayerSkinStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The skin hub's shared state holder: the fields every tab reads,
 * and the actions more than one tab triggers.
 */
class SkinsController(
    val cabinet: CabinetClient,
    val library: SkinLibrary,
    val store: LocalSkinStore,
    private val scope: CoroutineScope,
    private val gameRunning: () -> Boolean,
    internal val onUnauthorized: () -> Unit,
) {
    var tab by mutableIntStateOf(0)

    var selected by mutableStateOf<SkinPick?>(null)

    /** (message, isError) feedback; cleared whenever a new action
     * starts. */
    var status by mutableStateOf<Pair<String, Boolean>?>(null)

    /** True while an action started through [act] is in flight. */
    var busy by mutableStateOf(false)

    /** What (if anything) the screen should pop up. */
    var dialog by mutableStateOf<SkinDialog?>(null)

    /** The local collection. */
    var localSkins: List<LocalSkin> by mutableStateOf(emptyList())
        private set

    /** This player's own submissions. */
    var submissions: List<MySkinSubmission>? by mutableStateOf(null)
        private set

    /** Bumped whenever a publish or a submission delete lands. */
    var communityRevision by mutableIntStateOf(0)
        private set

    /** Like overrides keyed by skin id. */
    val likeOverrides: SnapshotStateMap<String, CommunitySkin> = mutableStateMapOf()

    fun showInfo(text: String) { status = text to false }
    fun showError(text: String) { status = text to true }

    fun act(action: suspend () -> String?) {
        if (busy) return
        busy = true
        status = null
        scope.launch(block = SkinsControllerActClosure(action, this))
    }

    suspend fun reloadLocal() {
        localSkins = withContext(Dispatchers.IO) { store.list() }
        (selected as? SkinPick.Local)?.let { was ->
            selected = localSkins.find { it.id == was.skin.id }?.let(SkinPick::Local)
        }
    }

    /** Fire-and-forget variant of [reloadLocal], for callers that
     * aren't already inside a coroutine. */
    fun reloadLocalAsync() {
        scope.launch { reloadLocal() }
    }

    suspend fun reloadSubmissions() {
        submissions = library.mySubmissions()
    }

    suspend fun bytesOf(pick: SkinPick): ByteArray =
        withContext(Dispatchers.IO, SkinsControllerBytesOfClosure2(pick, this))

    private fun appliedMessage() = if (gameRunning()) {
        "Скин применён — в игре обновится в течение ~15 секунд."
    } else {
        "Скин применён. Он будет виден в игре."
    }

    fun apply(pick: SkinPick) {
        act {
            val bytes = runCatching { bytesOf(pick) }.getOrNull()
            val model = if (pick.slim) "slim" else "classic"
            when (pick) {
                is SkinPick.Catalog -> library.fetch(SkinSource.CATALOG, pick.skin.id)
                is SkinPick.Community -> library.fetch(SkinSource.COMMUNITY, pick.skin.id)
                // An approved submission is fetched by id like any
                // community skin; otherwise its own PNG is uploaded.
                is SkinPick.Submission -> if (pick.skin.status == "approved") {
                    library.fetch(SkinSource.COMMUNITY, pick.skin.id)
                } else {
                    cabinet.upload(
                        bytes ?: error("Не удалось скачать скин."),
                        model,
                    )
                }
                is SkinPick.Local -> cabinet.upload(
                    bytes ?: error("Файл скина пропал из коллекции."),
                    model,
                )
            }
            if (bytes != null) keepCopy(bytes, pick)
            runCatching { PlayerSkinStore.refresh(cabinet) }
            reloadLocal()
            appliedMessage()
        }
    }

    fun applyPng(png: ByteArray, slim: Boolean) {
        act {
            cabinet.upload(png, if (slim) "slim" else "classic")
            runCatching { PlayerSkinStore.refresh(cabinet) }
            appliedMessage()
        }
    }

    private suspend fun keepCopy(bytes: ByteArray, pick: SkinPick) {
        val source = when (pick) {
            is SkinPick.Catalog -> "catalog"
            is SkinPick.Community, is SkinPick.Submission -> "community"
            is SkinPick.Local -> pick.skin.source
        }
        withContext(Dispatchers.IO) {
            runCatching { store.add(bytes, pick.name, if (pick.slim) "slim" else "classic", source) }
        }
    }

    /** Copy any pick into the local collection without applying
     * it. */
    fun saveToMine(pick: SkinPick) {
        act {
            keepCopy(bytesOf(pick), pick)
            reloadLocal()
            "Сохранено в «Мои скины»."
        }
    }

    fun importFile(path: String) {
        act {
            val skin = withContext(Dispatchers.IO, SkinsControllerImportFileSkinClosure1x1(this, path))
            reloadLocal()
            selected = SkinPick.Local(skin)
            "Скин «${skin.name}» добавлен в коллекцию."
        }
    }

    fun rename(skin: LocalSkin, name: String) {
        act {
            withContext(Dispatchers.IO, SkinsControllerRenameClosure1x1(this, skin, name))
            reloadLocal()
            null
        }
    }

    fun setLocalModel(skin: LocalSkin, slim: Boolean) {
        act {
            withContext(Dispatchers.IO, SkinsControllerSetLocalModelClosure1x1(this, skin, slim))
            reloadLocal()
            null
        }
    }

    fun deleteLocal(skin: LocalSkin) {
        act {
            withContext(Dispatchers.IO, SkinsControllerDeleteLocalClosure1x1(this, skin))
            (selected as? SkinPick.Local)?.takeIf { it.skin.id == skin.id }?.let { selected = null }
            reloadLocal()
            "Скин удалён из коллекции."
        }
    }

    fun export(pick: SkinPick, dest: String) {
        act {
            val bytes = bytesOf(pick)
            withContext(Dispatchers.IO, SkinsControllerExportClosure1x1(dest, bytes))
            "Сохранено: $dest"
        }
    }

    fun publish(png: ByteArray, name: String, slim: Boolean) {
        act {
            library.publish(png, name, if (slim) "slim" else "classic")
            reloadSubmissions()
            communityRevision++
            "Отправлено на проверку. Скин появится в галерее после одобрения модератором."
        }
    }

    fun deleteSubmission(submission: MySkinSubmission) {
        act {
            library.deleteSubmission(submission.id)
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
            val updated = library.setLike(skin.id, !skin.likedByMe)
            val next = skin.copy(likes = updated.likes, likedByMe = updated.likedByMe)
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
        act(SkinsControllerEditOpenClosure1x1(this, pick))
    }

    /** Runs [then] immediately if there's nothing to lose, or
     * after an explicit discard-confirmation otherwise. */
    fun guardEdits(then: () -> Unit) {
        if (SkinEditorSession.state.dirty) dialog = SkinDialog.DiscardEdits(then) else then()
    }
}
