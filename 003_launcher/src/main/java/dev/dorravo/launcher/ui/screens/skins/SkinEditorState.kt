package dev.dorravo.launcher.ui.screens.skins

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import dev.dorravo.launcher.skins.EditHistory
import dev.dorravo.launcher.skins.mirrorCopy
import dev.dorravo.launcher.skins.MirrorSide
import dev.dorravo.launcher.skins.SkinLayer
import dev.dorravo.launcher.skins.SkinTexelLookup
import dev.dorravo.launcher.skins.SkinTexture
import dev.dorravo.launcher.ui.state.DecodedSkin
import dev.dorravo.launcher.ui.state.toDecodedSkin
import kotlin.math.abs

/**
 * Состояние редактора скинов: текстура, история правок, инструменты, выбранный цвет.
 *
 * Каждое изменение текстуры увеличивает [version] и пересобирает [canvasImage] для 2D-сетки.
 * 3D-превью обновляется через [refresh3d]: в конце штриха, после правки с записью
 * в историю или по явному вызову.
 */
class SkinEditorState {

    var texture: SkinTexture = SkinTexture.mannequin(false)
        private set
    private val history = EditHistory(120)

    /** Увеличивается при каждом изменении текстуры. */
    var version: Int by mutableIntStateOf(0)
        private set

    /** Текущий скин для 2D-сетки холста; обновляется на каждое изменение ([version]). */
    var canvasImage: DecodedSkin by mutableStateOf(texture.toDecodedSkin(false))
        private set

    /** Скин для 3D-превью — обновляется только в [refresh3d]. */
    var preview3d: DecodedSkin by mutableStateOf(canvasImage)
        private set

    private var previewVersion = 0

    var slim: Boolean by mutableStateOf(false)

    var tool: EditorTool by mutableStateOf(EditorTool.Pencil)

    /** Текущий цвет рисования, ARGB. */
    var color: Int by mutableIntStateOf(0xFF3F7F8C.toInt())

    /** Последние использованные цвета, самый свежий первым. */
    val recentColors: SnapshotStateList<Int> = mutableStateListOf()

    /** null — правка любой части; иначе ограничено одним слоем. */
    var editLayer: SkinLayer? by mutableStateOf(null)

    /** Видимость внешнего слоя. */
    var showOuterLayer: Boolean by mutableStateOf(true)

    var mirror: Boolean by mutableStateOf(false)

    var grid: Boolean by mutableStateOf(true)

    /** Имя скина. */
    var name: String by mutableStateOf("Новый скин")

    /** id сохранённого скина; null — скин ещё не сохранён. */
    var localId: String? by mutableStateOf(null)

    /** Есть несохранённые изменения. */
    var dirty: Boolean by mutableStateOf(false)

    var canUndo: Boolean by mutableStateOf(false)
        private set
    var canRedo: Boolean by mutableStateOf(false)
        private set

    // --- Открытие скина ---

    fun newMannequin(slim: Boolean) = replace(SkinTexture.mannequin(slim), slim, "Новый скин", null)

    fun newBlank(slim: Boolean) = replace(SkinTexture.blank(), slim, "Новый скин", null)

    /** Открывает PNG в редакторе. false — байты не удалось прочитать как скин. */
    fun loadPng(bytes: ByteArray, slim: Boolean, name: String, localId: String?): Boolean {
        // Any decode failure returns false and leaves the current skin untouched.
        val tex = runCatching { SkinTexture.fromPng(bytes) }.getOrNull() ?: return false
        replace(tex, slim, name, localId)
        return true
    }

    private fun replace(tex: SkinTexture, slim: Boolean, name: String, localId: String?) {
        texture = tex
        this.slim = slim
        this.name = name
        this.localId = localId
        // Clearing the history stops undo from reaching back into the previous skin.
        history.clear()
        dirty = false
        changed(force3d = true)
    }

    /** Скин сохранён под [localId]: несохранённых изменений больше нет. */
    fun markSaved(localId: String?) {
        this.localId = localId
        // History is kept, so undoing after a save makes the skin dirty again.
        dirty = false
    }

    /** Текущий скин в PNG. */
    fun encodePng(): ByteArray = texture.toPng()

    // --- Рисование ---

    /** Пиксель можно изменить: он входит в область скина и проходит фильтр [editLayer]. */
    fun texelAllowed(x: Int, y: Int): Boolean {
        val region = SkinTexelLookup.regionAt(x, y, slim) ?: return false
        val filter = editLayer
        return filter == null || region.layer == filter
    }

    /** Начало штриха по ЛКМ: применить текущий инструмент к первому пикселю. */
    fun beginStroke(x: Int, y: Int) {
        when (tool) {
            EditorTool.Picker -> pickColor(x, y)
            EditorTool.Fill -> {
                val region = SkinTexelLookup.regionAt(x, y, slim) ?: return
                if (!texelAllowed(x, y)) return
                val before = texture.pixels()
                var any = texture.paintPixel(x, y, color, region)
                if (mirror) {
                    val m = SkinTexelLookup.mirrorTexel(x, y, slim)
                    if (m != null) {
                        val mr = SkinTexelLookup.regionAt(m.first, m.second, slim)
                        // A mirror texel equal to the source is skipped. The paint call comes
                        // before `|| any` so it always runs.
                        if (mr != null && m != (x to y)) any = texture.paintPixel(m.first, m.second, color, mr) || any
                    }
                }
                if (any) {
                    commit(before)
                }
                // The colour is remembered even when the fill changed nothing.
                rememberColor(color)
            }
            else -> {
                strokeBefore = texture.pixels()
                stroking = true
                strokeChanged = false
                lastTexel = null
                strokeTo(x, y)
                if (tool == EditorTool.Pencil) rememberColor(color)
            }
        }
    }

    /** Продолжение штриха: интерполировать от предыдущего пикселя, чтобы не было «дыр». */
    fun strokeTo(x: Int, y: Int) {
        // Calls outside a stroke are ignored, such as with the Picker or Fill tools, or after
        // endStroke.
        if (!stroking) return
        // The first point has no previous texel, so it is drawn as a single point.
        val (px, py) = lastTexel ?: (x to y)
        val dx = x - px
        val dy = y - py
        // Steps follow the longer axis, so no texel is skipped. For example, from (2,3) to (7,5):
        // steps=5, and integer division gives y values 3,3,3,4,4,5.
        val steps = maxOf(abs(dx), abs(dy)).coerceAtLeast(1)
        for (i in 0..steps) {
            paint(px + dx * i / steps, py + dy * i / steps)
        }
        lastTexel = x to y
        // During a stroke only the 2D canvas is rebuilt; the 3D preview waits for endStroke.
        if (strokeChanged) changed()
    }

    /** Конец штриха: в историю уходит один снимок на весь штрих. */
    fun endStroke() {
        if (!stroking) return
        stroking = false
        lastTexel = null
        strokeBefore = null
        if (strokeChanged) {
            dirty = true
            syncHistoryFlags()
            // The snapshot was already recorded in put, so only the flags, dirty state and preview
            // need updating.
            changed(force3d = true)
        }
    }

    /** Одна точка штриха: основной пиксель + зеркальный, если включено. */
    private fun paint(x: Int, y: Int) {
        fun put(argb: Int, x: Int, y: Int) {
            if (!texelAllowed(x, y)) return
            if (texture.pixelAt(x, y) == argb) return
            // Снимок до штриха попадает в историю при первом реальном изменении.
            if (!strokeChanged) strokeBefore?.let { history.record(it) }
            texture.writePixel(x, y, argb)
            strokeChanged = true
        }

        // The eraser writes 0, which is fully transparent ARGB.
        val argb = if (tool == EditorTool.Eraser) 0 else color
        put(argb, x, y)
        if (mirror) {
            val m = SkinTexelLookup.mirrorTexel(x, y, slim)
            if (m != null) put(argb, m.first, m.second)
        }
    }

    /** Взять цвет пикселя (пипетка / Alt). */
    fun pickColor(x: Int, y: Int) {
        val argb = texture.pixelAt(x, y)
        // A zero alpha byte means a fully transparent pixel, and it never becomes the drawing
        // colour. ushr keeps the shift unsigned.
        if (argb ushr 24 == 0) return // прозрачный пиксель — игнор
        color = argb
        rememberColor(argb)
    }

    private fun rememberColor(c: Int) {
        // Removing the colour first keeps the list free of duplicates. Capped at 16, the oldest
        // entries drop off the end.
        recentColors.remove(c)
        recentColors.add(0, c)
        while (recentColors.size > 16) recentColors.removeAt(recentColors.lastIndex)
    }

    private var stroking = false
    private var strokeBefore: IntArray? = null
    private var strokeChanged = false
    private var lastTexel: Pair<Int, Int>? = null

    // --- История ---

    /** Один путь изменения: снимок → правка → (если изменилось) в историю и новая версия. */
    private inline fun edit(block: () -> Unit) {
        val before = texture.pixels()
        block()
        // Only a real pixel change is committed, so no-op mirrors or clears leave no empty undo
        // step.
        if (!before.contentEquals(texture.pixels())) commit(before)
    }

    private fun commit(before: IntArray) {
        history.record(before)
        dirty = true
        syncHistoryFlags()
        changed(force3d = true)
    }

    fun mirrorRightToLeft() = edit {
        for (from in listOf(MirrorSide.RIGHT_ARM, MirrorSide.RIGHT_LEG)) {
            for (layer in SkinLayer.all()) texture.mirrorCopy(from, layer, slim)
        }
    }

    fun mirrorLeftToRight() = edit {
        for (from in listOf(MirrorSide.LEFT_ARM, MirrorSide.LEFT_LEG)) {
            for (layer in SkinLayer.all()) texture.mirrorCopy(from, layer, slim)
        }
    }

    /** Очистить только выбранный слой. */
    fun clearLayer(layer: SkinLayer) = edit { texture.clearLayer(layer, slim) }

    fun undo() {
        if (history.undo(texture)) {
            // Undo always marks the skin dirty, even when it returns to the saved pixels.
            dirty = true
            syncHistoryFlags()
            changed(force3d = true)
        }
    }

    fun redo() {
        if (history.redo(texture)) {
            dirty = true
            syncHistoryFlags()
            changed(force3d = true)
        }
    }

    private fun syncHistoryFlags() {
        canUndo = history.canUndo()
        canRedo = history.canRedo()
    }

    /** Новая версия и пересборка холста; [force3d] — сразу обновить и 3D-превью. */
    private fun changed(force3d: Boolean = false) {
        version++
        canvasImage = texture.toDecodedSkin(slim)
        if (force3d) refresh3d()
    }

    /** Обновить 3D-превью, если версия текстуры изменилась. */
    fun refresh3d() {
        // Skipped when the preview already shows this version. Both counters start at 0, matching
        // the initial preview3d.
        if (previewVersion == version) return
        previewVersion = version
        preview3d = canvasImage
    }
}
