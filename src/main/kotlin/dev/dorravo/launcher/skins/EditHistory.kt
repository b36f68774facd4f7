package dev.dorravo.launcher.skins

/**
 * История правок редактора скинов поверх [UndoHistory]: снимки пикселей текстуры до правки.
 * [undo] / [redo] возвращают текстуре сохранённый снимок.
 */
class EditHistory(capacity: Int = 100) {
    private val stacks = UndoHistory(capacity)

    /** Снимок пикселей до правки; стек redo сбрасывается. */
    fun record(before: IntArray) = stacks.push(before)

    fun undo(texture: SkinTexture): Boolean = restore(texture) { stacks.undo(it) }

    fun redo(texture: SkinTexture): Boolean = restore(texture) { stacks.redo(it) }

    fun canUndo(): Boolean = stacks.canUndo

    fun canRedo(): Boolean = stacks.canRedo

    fun clear() = stacks.clear()

    private inline fun restore(texture: SkinTexture, step: (SkinImage) -> Boolean): Boolean {
        val image = SkinImage(SkinTexture.SIZE, SkinTexture.SIZE, texture.pixels())
        if (!step(image)) return false
        for (y in 0 until SkinTexture.SIZE) for (x in 0 until SkinTexture.SIZE) {
            texture.writePixel(x, y, image.pixelAt(x, y))
        }
        return true
    }
}

/** Скопировать грани части [from] на слое [layer] на зеркальную часть (правая ↔ левая конечность). */
fun SkinTexture.mirrorCopy(from: MirrorSide, layer: SkinLayer, slim: Boolean) {
    for (kind in SkinFace.entries) {
        val region = SkinTexelLookup.face(from, kind, layer, slim)
        for (y in region.y until region.y + region.height) for (x in region.x until region.x + region.width) {
            val (mx, my) = SkinTexelLookup.mirrorTexel(x, y, slim) ?: continue
            writePixel(mx, my, pixelAt(x, y))
        }
    }
}

/** Тонкие руки (модель slim). */
val LocalSkin.slim: Boolean get() = model == "slim"
