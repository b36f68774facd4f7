/*
 * Builds the launcher's skins screen. A 300dp side card previews and acts on either the current
 * pick or the editor's texture, and a tabbed column holds the catalog, community, local-collection
 * and editor panes. A SkinsController holds the shared state: selected tab, pick, busy flag,
 * status line and open dialog. Every panel, pane and dialog here reads and writes that controller.
 * The editor's texture lives in SkinEditorSession.state, which the side panel, the editor pane and
 * the tab badge all share. When the player's current skin changes, its bytes are copied into local
 * storage on the IO dispatcher unless a skin with the same SHA-256 is already stored, and the
 * local list is then reloaded.
 */
package dev.dorravo.launcher.ui.screens.skins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.dorravo.launcher.platform.UrlOpener
import dev.dorravo.launcher.profile.LauncherApiClient
import dev.dorravo.launcher.profile.SkinService
import dev.dorravo.launcher.skins.SkinStorage
import dev.dorravo.launcher.skins.SkinTexture
import dev.dorravo.launcher.ui.components.GhostButton
import dev.dorravo.launcher.ui.components.GlassCard
import dev.dorravo.launcher.ui.components.GlassDialog
import dev.dorravo.launcher.ui.components.GlowButton
import dev.dorravo.launcher.ui.components.HfTabItem
import dev.dorravo.launcher.ui.components.HfTabs
import dev.dorravo.launcher.ui.components.SkinViewer3D
import dev.dorravo.launcher.ui.state.PlayerSkinStore
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.HfTone
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import dev.dorravo.launcher.skins.SkinStorage.Companion.sha256Hex
import dev.dorravo.launcher.ui.state.PlayerSkinState
import dev.dorravo.launcher.ui.state.SkinOrigin
import kotlinx.coroutines.CoroutineScope

/**
 * The cabinet's skins tab: a side panel with the 3D preview and the actions for
 * the current pick (or the editor), the Catalog / Community / My Skins / Editor
 * panes, and the dialogs opened from them.
 */
@Composable
@Suppress("LongMethod")
fun CabinetSkinsTab(
  cabinet: LauncherApiClient,
  websiteUrl: String,
  token: String,
  userName: String,
  uuid: String,
  autoRotate: Boolean,
  animated: Boolean,
  onClose: () -> Unit,
  modifier: Modifier = Modifier,
  showTip: Boolean = false,
  onGotIt: () -> Unit = {},
) {
  // This scope is handed to the controller for its background work, so that work is cancelled when
  // the tab leaves composition.
  val scope = rememberCoroutineScope()
  // The SkinService is rebuilt only when userName, uuid or token changes. A new service also
  // yields a new controller through the key below.
  val library = remember(userName, uuid, token) { SkinService(websiteUrl, token) }
  // Wrapping autoRotate lets the controller read the latest value through a lambda without being
  // rebuilt each time the setting flips.
  val autoRotateLive = rememberUpdatedState(autoRotate)
  val controller =
    remember(cabinet, library) {
      // The controller is keyed on the API client and the service, so its tab, pick and dialog
      // state survive ordinary recompositions.
      SkinsController(cabinet, library, SkinStorage.INSTANCE, scope, { autoRotateLive.value }, onClose)
    }

  // Whenever the player's skin changes, hand its bytes to the controller off the
  // main thread, then refresh the local collection.
  val player by PlayerSkinStore.skin.collectAsState()
  // Keyed on the player's skin: a new value cancels any run still in progress and starts over with
  // the new bytes.
  LaunchedEffect(player) {
    // No player skin, no image or no bytes means there is nothing to store, so the effect ends
    // early.
    val decoded = player ?: return@LaunchedEffect
    val bytes = decoded.image?.bytes ?: return@LaunchedEffect
    if (bytes.isEmpty()) return@LaunchedEffect
    // CurrentSkinSaver is itself the suspend block, and withContext waits for it to finish. This
    // ordering lets reloadLocal see any skin it just added.
    withContext(Dispatchers.IO, CurrentSkinSaver(controller, bytes, decoded))
    controller.reloadLocal()
  }

  // The side card has a fixed 300dp width and the selector column takes the remaining width
  // through weight(1f).
  Row(
    modifier = modifier.fillMaxSize(),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // ── 3D preview + actions ────────────────────────────────────────
    GlassCard(
      Modifier
        .width(300.dp)
        .fillMaxHeight(),
    ) {
      Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        // Index 3 is the Editor tab, matching the fourth HfTabItem below. Only that tab swaps the
        // side panel to the editor's preview and actions.
        if (controller.tab == 3) {
          EditorSidePanel(controller, animated)
        } else {
          PickSidePanel(controller, animated)
        }
        // The status is a text and flag pair: a true flag draws it in gold, a false flag in mint.
        if (controller.busy) Text("Секунду…", color = HfColors.muted)
        controller.status?.let { (text, ok) ->
          Text(text, color = if (ok) HfColors.gold else HfColors.mint)
        }
      }
    }

    // ── Selector tabs ───────────────────────────────────────────────
    Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
      // The tip card appears only while showTip is true. Hiding it is left to whatever onGotIt
      // does.
      if (showTip) {
        GlassCard(
          Modifier.fillMaxWidth(),
          tone = HfTone.Accent,
        ) {
          Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
              Text(
                "Как сменить скин",
                color = HfColors.text,
                fontWeight = FontWeight.Bold,
              )
              Text(
                "Выберите скин в «Каталоге» или «Сообществе», либо нарисуйте свой в «Редакторе», и нажмите «Применить» слева. В игре он появится примерно через 15 секунд.",
                color = HfColors.muted,
              )
            }
            GhostButton("Понятно", onClick = onGotIt)
          }
        }
      }
      // The My Skins badge is null, and so hidden, when the local list is empty. The Editor badge
      // shows a dot while the editor has unsaved changes.
      HfTabs(
        items =
          listOf(
            HfTabItem("Каталог"),
            HfTabItem("Сообщество"),
            HfTabItem("Мои скины", badge = controller.localSkins.size.takeIf { it > 0 }?.toString()),
            HfTabItem("Редактор", badge = if (SkinEditorSession.state.dirty) "•" else null),
          ),
        selectedIndex = controller.tab,
        onSelect = { controller.tab = it },
      )
      // weight(1f) gives the active pane all the height left below the tip card and the tab strip.
      val paneModifier = Modifier.weight(1f).fillMaxWidth()
      // The indices follow the tab list order: 0 is Catalog, 1 is Community, 2 is My Skins, and
      // any other value falls to the editor pane.
      when (controller.tab) {
        0 -> SkinCatalogPane(controller, paneModifier)
        1 -> SkinCommunityPane(controller, paneModifier)
        2 -> MySkinsPane(controller, paneModifier)
        else -> SkinEditorPane(SkinEditorSession.state, paneModifier)
      }
    }
  }

  // Dialogs are composed after the Row, at the tab's top level, so they appear whichever pane or
  // side panel is showing.
  SkinDialogs(controller)
}

/* ═════════════════════════════ Side panel ═══════════════════════════════ */

@Composable
@Suppress("LongMethod")
private fun PickSidePanel(
  controller: SkinsController,
  animated: Boolean,
) {
  // A null selection means nothing is picked, and the panel then previews the player's own skin.
  val selected = controller.selected
  val player by PlayerSkinStore.skin.collectAsState()
  // Whether the viewer draws the outer layer (hat, sleeves).
  var outer by remember { mutableStateOf(true) }
  // Holds the pick's texture, which stays null until it is available. The same value gates the
  // Apply and Edit buttons below.
  val bytes = rememberPickSkin(controller, selected)

  // With a pick, the preview uses the loaded texture even while it is still null. Without a pick,
  // it falls back to the player's image.
  val skin = if (selected == null) player?.image else bytes.value
  // Without a pick, show the player's current skin and its model.
  val slim = if (selected != null) selected.slim else (player?.slim ?: false)
  Text(selected?.name ?: "Ваш скин", color = HfColors.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
  Box(Modifier.fillMaxWidth().height(300.dp), contentAlignment = Alignment.Center) {
    SkinViewer3D(
      skin = skin,
      slim = slim,
      outer = outer,
      animate = animated,
      modifier = Modifier.fillMaxSize(),
    )
    // A missing texture reads as the default skin when nothing is picked, and as still loading
    // when a pick's bytes have not arrived.
    if (skin == null) {
      Text(if (selected == null) "Стандартный скин" else "Загрузка…", color = HfColors.muted)
    }
  }
  HfTabs(
    items = listOf(HfTabItem("Второй слой"), HfTabItem("Без слоя")),
    selectedIndex = if (outer) 0 else 1,
    onSelect = { outer = it == 0 },
  )

  // Returning here skips the details and every action button, since they all need a pick.
  if (selected == null) {
    Text(
      "Выберите скин в каталоге, в галерее сообщества или в своей коллекции — или нарисуйте свой в редакторе.",
      color = HfColors.muted,
    )
    return
  }

  // Details under the preview.
  when (selected) {
    is SkinPick.Catalog ->
      Text(
        listOfNotNull("Каталог сервера", selected.skin.category, modelLabel(selected.slim)).joinToString(" · "),
        color = HfColors.muted,
      )
    is SkinPick.Community -> {
      // A locally updated copy of the community skin, keyed by id, takes priority over the listed
      // entry. This lets the like count and state change without reloading the pane.
      val live = controller.likeOverrides[selected.skin.id] ?: selected.skin
      Text("Автор: ${live.author.ifBlank { "—" }} · ${modelLabel(selected.slim)}", color = HfColors.muted)
      Text("Нравится: ${live.likes} · Применили: ${live.uses}", color = HfColors.muted)
      GhostButton(
        if (live.likedByMe) "Убрать отметку" else "Нравится",
        onClick = { controller.toggleLike(live) },
        enabled = !controller.busy,
        active = live.likedByMe,
      )
    }
    is SkinPick.Submission -> {
      // Only "approved" and "rejected" have their own text; any other status string is shown as
      // awaiting moderation.
      val text =
        when (selected.skin.status) {
          "approved" -> "Опубликован · нравится: ${selected.skin.likes}, применили: ${selected.skin.uses}"
          "rejected" -> "Отклонён: ${selected.skin.rejectReason ?: "без причины"}"
          else -> "На проверке у модератора"
        }
      Text(text, color = HfColors.muted)
    }
    is SkinPick.Local -> {
      Text("Мои скины · ${modelLabel(selected.slim)}", color = HfColors.muted)
      // A local skin lets the user switch its arm model.
      HfTabs(
        items = listOf(HfTabItem("Classic"), HfTabItem("Slim")),
        selectedIndex = if (selected.slim) 1 else 0,
        onSelect = { controller.setLocalModel(selected.skin, it == 1) },
      )
    }
  }

  // Apply and edit stay disabled while busy or until the pick's texture is decoded.
  val canAct = !controller.busy && bytes.value != null
  GlowButton("Применить", onClick = { controller.apply(selected) }, modifier = Modifier.fillMaxWidth(), enabled = canAct)
  GhostButton(
    "Изменить в редакторе",
    onClick = { controller.edit(selected) },
    modifier = Modifier.fillMaxWidth(),
    enabled = canAct,
  )
  // Local picks are already in the collection, so only server-side picks offer saving into it.
  if (selected !is SkinPick.Local) {
    GhostButton(
      "Сохранить в «Мои скины»",
      onClick = { controller.saveToMine(selected) },
      modifier = Modifier.fillMaxWidth(),
      enabled = !controller.busy,
    )
  }
  // The file dialog runs on click, and a null path skips the export entirely.
  GhostButton(
    "Экспорт PNG…",
    onClick = {
      val path = UrlOpener.saveFile(
        "Сохранить скин",
        nameHint = selected.name,
        extension = "png",
      )
      if (path != null) controller.export(selected, path)
    },
    modifier = Modifier.fillMaxWidth(),
    enabled = !controller.busy,
  )

  // My-skin management (local) and submission moderation (server).
  when (selected) {
    is SkinPick.Local -> {
      // The PNG is read from the store at click time. If readSkinBytes returns null, no publish
      // dialog opens.
      GhostButton("Опубликовать в сообществе…", onClick = {
        val png = controller.store.readSkinBytes(selected.skin.id)
        if (png != null) {
          controller.dialog = SkinDialog.Publish(png, selected.name, selected.slim)
        }
      }, modifier = Modifier.fillMaxWidth(), enabled = !controller.busy)
      // Rename and delete only open dialogs; the actual change happens when SkinDialogs confirms
      // it.
      GhostButton("Переименовать…", onClick = { controller.dialog = SkinDialog.Rename(selected.skin) }, modifier = Modifier.fillMaxWidth())
      GhostButton("Удалить", onClick = { controller.dialog = SkinDialog.DeleteLocal(selected.skin) }, modifier = Modifier.fillMaxWidth())
    }
    is SkinPick.Submission ->
      GhostButton("Удалить публикацию", onClick = { controller.dialog = SkinDialog.DeleteSubmission(selected.skin) }, modifier = Modifier.fillMaxWidth(), enabled = !controller.busy)
    else -> Unit
  }
}

@Composable
@Suppress("LongMethod")
private fun EditorSidePanel(
  controller: SkinsController,
  animated: Boolean,
) {
  // The editor state comes from SkinEditorSession rather than the controller, so the name (capped
  // at 64 characters), model and texture are the same ones the editor pane edits.
  val state = SkinEditorSession.state
  // Skin name, then a live 3D preview of the editor's texture.
  OutlinedTextField(
    state.name,
    { state.name = it.take(64) },
    Modifier.fillMaxWidth(),
    label = { Text("Название") },
    singleLine = true,
  )
  Box(Modifier.fillMaxWidth().height(300.dp), contentAlignment = Alignment.TopStart) {
    SkinViewer3D(
      skin = state.preview3d,
      slim = state.slim,
      outer = state.showOuterLayer,
      animate = animated,
      modifier = Modifier.fillMaxSize(),
    )
  }
  HfTabs(
    items = listOf(HfTabItem("Второй слой"), HfTabItem("Без слоя")),
    selectedIndex = if (state.showOuterLayer) 0 else 1,
    onSelect = { state.showOuterLayer = it == 0 },
  )
  // The dirty flag is checked first, so a skin already saved to the collection still reports
  // unsaved changes once it is edited again.
  Text(
    when {
      state.dirty -> "Есть несохранённые изменения."
      state.localId != null -> "Сохранено в «Мои скины»."
      else -> "Новый скин."
    },
    color = HfColors.muted,
    fontSize = 12.sp,
  )
  // The PNG is encoded before saveEditor runs, so applyPng receives exactly the texture being
  // saved even though saveEditor encodes its own copy.
  GlowButton(
    "Применить",
    onClick = {
      val png = state.encodePng()
      // Save to the local collection first, then apply the painted texture.
      saveEditor(controller)
      controller.applyPng(png, state.slim)
    },
    modifier = Modifier.fillMaxWidth(),
    enabled = !controller.busy,
  )
  GhostButton("Сохранить в «Мои скины»", onClick = {
    saveEditor(controller)
    controller.showInfo("Сохранено в «Мои скины».")
  }, modifier = Modifier.fillMaxWidth(), enabled = !controller.busy)
  // The dialog carries a PNG snapshot taken at click time. Edits made while the dialog is open are
  // not part of what gets published.
  GhostButton(
    "Опубликовать в сообществе…",
    onClick = { controller.dialog = SkinDialog.Publish(state.encodePng(), state.name, state.slim) },
    modifier = Modifier.fillMaxWidth(),
    enabled = !controller.busy,
  )
  GhostButton(
    "Экспорт PNG…",
    onClick = {
      val path = UrlOpener.saveFile("Сохранить скин", nameHint = state.name, extension = "png")
      if (path != null) {
        // The write runs on the calling thread and replaces any existing file. Failures are
        // reported through the status line with the exception message.
        runCatching { Files.write(Path.of(path), state.encodePng()) }
          .onSuccess { controller.showInfo("Сохранено: $path") }
          .onFailure { controller.showError("Не удалось сохранить файл: ${it.message.orEmpty()}") }
      }
    },
    modifier = Modifier.fillMaxWidth(),
  )
  // Start over: mannequin, blank, a PNG file or the player's current skin.
  Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
    // Both fresh starts keep the current arm model by passing state.slim. They run through
    // guardEdits, whose pending actions SkinDialogs runs after the unsaved-edits prompt.
    GhostButton("Новый", onClick = { controller.guardEdits { state.newMannequin(state.slim) } }, modifier = Modifier.weight(1f))
    GhostButton("Пустой", onClick = { controller.guardEdits { state.newBlank(state.slim) } }, modifier = Modifier.weight(1f))
  }
  GhostButton(
    "Открыть PNG…",
    onClick = {
      UrlOpener.openFile("Выберите скин (PNG)")?.let { path ->
        controller.guardEdits {
          // A failed read and an undecodable file both end as null, so they share one error
          // message.
          val loadedBytes = runCatching { Files.readAllBytes(Path.of(path)) }.getOrNull()
          // The name is the file name without its last extension. For example, "knight.png" gives
          // "knight", "a.b.png" gives "a.b", and a name with no dot is kept whole.
          val name = Path.of(path).fileName.toString().substringBeforeLast('.')
          val decoded = loadedBytes?.let { runCatching { SkinTexture.fromPng(it) }.getOrNull() }
          if (loadedBytes == null || decoded == null) {
            controller.showError("Это не похоже на скин Minecraft (нужен PNG 64×64 или 64×32).")
          } else {
            // Import keeps the model detected from the file.
            val ok = state.loadPng(loadedBytes, SkinTexture.isSlim(decoded), name, null)
            // Even a PNG that decodes can be rejected by loadPng, and that case gets the same
            // message as an unreadable file.
            if (!ok) controller.showError("Это не похоже на скин Minecraft (нужен PNG 64×64 или 64×32).")
          }
        }
      }
    },
    modifier = Modifier.fillMaxWidth(),
  )
  // The button is shown only when the player has a non-empty current skin to start from.
  if (stateHasCurrentSkin()) {
    GhostButton(
      "Начать с моего текущего скина",
      onClick = {
        PlayerSkinStore.skin.value?.let { decoded ->
          decoded.image?.bytes?.let { bytes ->
            controller.guardEdits {
              // The player's stored model is kept, and the texture loads under a fixed default
              // name.
              state.loadPng(bytes, decoded.slim, "Мой скин", null)
            }
          }
        }
      },
      modifier = Modifier.fillMaxWidth(),
    )
  }
}

/** Whether the player's current skin has non-empty bytes to start an edit from. */
private fun stateHasCurrentSkin(): Boolean =
  PlayerSkinStore.skin.value?.image?.bytes?.isNotEmpty() == true

/**
 * Writes the editor's texture into the local collection, storing the model as "slim" or "classic".
 */
private fun saveEditor(controller: SkinsController) {
  val state = SkinEditorSession.state
  val png = state.encodePng()
  val name = state.name
  val slim = state.slim
  val model = if (slim) "slim" else "classic"
  // Storage errors are reported instead of thrown.
  runCatching {
    // An existing local id updates that entry. Otherwise a new entry is saved with source
    // "editor", and because of the elvis operator this also happens when updateSkin yields null.
    state.localId?.let { controller.store.updateSkin(it, png, name, model) }
      ?: controller.store.saveSkin(png, name, model, "editor")
  }
    .onSuccess { saved ->
      state.markSaved(saved.id)
      // The saved entry becomes the current pick, so the other side panel shows it once the user
      // leaves the editor tab.
      controller.selected = SkinPick.Local(saved)
      controller.reloadLocalAsync()
    }
    .onFailure { controller.showError(it.message ?: "Не удалось сохранить.") }
}

/* ═══════════════════════════════ Dialogs ════════════════════════════════ */

@Composable
private fun SkinDialogs(controller: SkinsController) {
  // Each confirm clears controller.dialog before calling its action. Any dialog that action opens
  // is therefore not wiped out afterwards.
  when (val dialog = controller.dialog) {
    null -> Unit
    is SkinDialog.Rename ->
      NameDialog(
        title = "Переименовать скин",
        initialName = dialog.skin.name,
        confirmLabel = "Сохранить",
        onDismiss = { controller.dialog = null },
        onConfirm = {
          controller.dialog = null
          controller.rename(dialog.skin, it)
        },
      )
    is SkinDialog.Publish ->
      NameDialog(
        title = "Опубликовать в сообществе",
        initialName = dialog.name,
        confirmLabel = "Отправить на проверку",
        supporting =
          "Скин увидят все игроки после проверки модератором. Не публикуйте чужие " +
            "работы и оскорбительные изображения.",
        onDismiss = { controller.dialog = null },
        onConfirm = {
          controller.dialog = null
          controller.publish(dialog.png, it, dialog.slim)
        },
      )
    is SkinDialog.DeleteLocal ->
      GlassDialog(
        title = "Удалить скин?",
        confirmLabel = "Удалить",
        onDismiss = { controller.dialog = null },
        onConfirm = {
          controller.dialog = null
          controller.deleteLocal(dialog.skin)
        },
        destructive = true,
      ) {
        Text(
          "«${dialog.skin.name}» будет удалён из вашей коллекции на этом компьютере.",
          color = HfColors.textSecondary,
        )
      }
    is SkinDialog.DeleteSubmission ->
      GlassDialog(
        title = "Удалить публикацию?",
        confirmLabel = "Удалить",
        onDismiss = { controller.dialog = null },
        onConfirm = {
          controller.dialog = null
          controller.deleteSubmission(dialog.skin)
        },
        destructive = true,
      ) {
        Text(
          "«${dialog.skin.name}» пропадёт из галереи сообщества.",
          color = HfColors.textSecondary,
        )
      }
    is SkinDialog.DiscardEdits ->
      GlassDialog(
        title = "Несохранённые изменения",
        confirmLabel = "Продолжить без сохранения",
        onDismiss = { controller.dialog = null },
        onConfirm = {
          controller.dialog = null
          // Drop the dirty flag so the pending action is not guarded again, then run it.
          SkinEditorSession.state.dirty = false
          dialog.then()
        },
        destructive = true,
      ) {
        Text(
          "Изменения в редакторе не сохранены и будут потеряны.",
          color = HfColors.textSecondary,
        )
      }
  }
}

@Composable
private fun NameDialog(
  title: String,
  initialName: String,
  confirmLabel: String,
  supporting: String? = null,
  onDismiss: () -> Unit,
  onConfirm: (String) -> Unit,
) {
  // The field starts from initialName each time the dialog enters composition, because every path
  // that closes it sets controller.dialog to null.
  var name by remember { mutableStateOf(initialName) }
  // Confirm stays disabled for blank input, and the name handed on is trimmed, so "  Knight "
  // becomes "Knight".
  GlassDialog(
    title = title,
    confirmLabel = confirmLabel,
    onDismiss = onDismiss,
    onConfirm = { onConfirm(name.trim()) },
    confirmEnabled = name.isNotBlank(),
  ) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
      OutlinedTextField(
        name,
        { name = it.take(64) },
        Modifier.fillMaxWidth(),
        label = { Text("Название") },
        singleLine = true,
      )
      // Only the publish dialog passes supporting text; rename shows the field alone.
      supporting?.let { Text(it, color = HfColors.muted, fontSize = 12.sp) }
    }
  }
}

// ── Сохранить текущий скин в локальное хранилище, если его там ещё нет ────────
//
// Если SHA-256 уже есть в сторе — ничего не делаем.
// Если нет — тихо добавляем; ошибки добавления игнорируются.
internal class CurrentSkinSaver(
    private val controller: SkinsController,
    private val bytes: ByteArray,
    private val current: PlayerSkinState,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Runs on the IO dispatcher via withContext in CabinetSkinsTab, so both the store listing and
     * the save happen off the main thread. The scope argument is not used. Duplicates are detected
     * by comparing the bytes' SHA-256 hex with each stored skin's sha256. A skin whose origin is
     * Mojang gets one fixed name and every other origin a second one, and it is always tagged with
     * source "account".
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val hash = bytes.sha256Hex()
        val exists = controller.store.listSkins().any { it.sha256 == hash }
        if (!exists) {
            runCatching {
                val name = when (current.origin) {
                    SkinOrigin.Mojang -> "Скин лицензии"
                    else              -> "Текущий скин"
                }
                val variant = if (current.slim) "slim" else "classic"
                controller.store.saveSkin(
                    bytes = bytes,
                    name = name,
                    model = variant,
                    source = "account",
                )
            }
        }
    }
}
