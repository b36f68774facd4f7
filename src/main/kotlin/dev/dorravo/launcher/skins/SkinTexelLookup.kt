package dev.dorravo.launcher.skins

/**
 * Развёртка скина Minecraft 64×64: где в текстуре лежит каждая грань каждой части на каждом слое.
 *
 * Коробка части шириной w, высотой h и глубиной d раскладывается от своего угла (u, v) так:
 * сверху TOP (u+d, v) и BOTTOM (u+d+w, v), ниже в ряд RIGHT (u, v+d), FRONT (u+d, v+d),
 * LEFT (u+d+w, v+d), BACK (u+2d+w, v+d).
 */
object SkinTexelLookup {
    private fun origin(side: MirrorSide, layer: SkinLayer): Pair<Int, Int> = when (layer) {
        SkinLayer.BASE -> when (side) {
            MirrorSide.HEAD -> 0 to 0
            MirrorSide.BODY -> 16 to 16
            MirrorSide.RIGHT_ARM -> 40 to 16
            MirrorSide.LEFT_ARM -> 32 to 48
            MirrorSide.RIGHT_LEG -> 0 to 16
            MirrorSide.LEFT_LEG -> 16 to 48
        }
        SkinLayer.OVERLAY -> when (side) {
            MirrorSide.HEAD -> 32 to 0
            MirrorSide.BODY -> 16 to 32
            MirrorSide.RIGHT_ARM -> 40 to 32
            MirrorSide.LEFT_ARM -> 48 to 48
            MirrorSide.RIGHT_LEG -> 0 to 32
            MirrorSide.LEFT_LEG -> 0 to 48
        }
    }

    /** Ширина, высота и глубина коробки части. */
    private fun size(side: MirrorSide, slim: Boolean): Triple<Int, Int, Int> = when (side) {
        MirrorSide.HEAD -> Triple(8, 8, 8)
        MirrorSide.BODY -> Triple(8, 12, 4)
        MirrorSide.RIGHT_ARM, MirrorSide.LEFT_ARM -> Triple(if (slim) 3 else 4, 12, 4)
        MirrorSide.RIGHT_LEG, MirrorSide.LEFT_LEG -> Triple(4, 12, 4)
    }

    /** Угол развёртки части (u, v): от него 3D-модель отсчитывает все шесть граней. */
    fun lookup(side: MirrorSide, layer: SkinLayer): Pair<Int, Int> = origin(side, layer)

    /** Передняя грань части: где она лежит в текстуре и какого она размера. */
    fun lookup(side: MirrorSide, layer: SkinLayer, model: SkinModel, slim: Boolean): SkinQuad {
        val face = face(side, SkinFace.FRONT, layer, slim || model == SkinModel.SLIM)
        return SkinQuad(face.x, face.y, face.width, face.height)
    }

    /** Грань [kind] части [side] на слое [layer]. */
    fun face(side: MirrorSide, kind: SkinFace, layer: SkinLayer, slim: Boolean): SkinRegion {
        val (u, v) = origin(side, layer)
        val (w, h, d) = size(side, slim)
        return when (kind) {
            SkinFace.TOP -> SkinRegion(side, kind, layer, u + d, v, w, d)
            SkinFace.BOTTOM -> SkinRegion(side, kind, layer, u + d + w, v, w, d)
            SkinFace.RIGHT -> SkinRegion(side, kind, layer, u, v + d, d, h)
            SkinFace.FRONT -> SkinRegion(side, kind, layer, u + d, v + d, w, h)
            SkinFace.LEFT -> SkinRegion(side, kind, layer, u + d + w, v + d, d, h)
            SkinFace.BACK -> SkinRegion(side, kind, layer, u + 2 * d + w, v + d, w, h)
        }
    }

    /** Все используемые грани развёртки. */
    fun regions(slim: Boolean): List<SkinRegion> =
        SkinLayer.entries.flatMap { layer ->
            MirrorSide.entries.flatMap { side -> SkinFace.entries.map { kind -> face(side, kind, layer, slim) } }
        }

    /** Грань, которой принадлежит пиксель текстуры (x, y); null — пиксель не используется. */
    fun regionAt(x: Int, y: Int, slim: Boolean): SkinRegion? = regions(slim).firstOrNull { it.contains(x, y) }

    /**
     * Зеркальный пиксель: тот же пиксель отражённой модели. Конечность переходит на парную,
     * голова и туловище отражаются сами в себя; правая грань меняется с левой, столбец внутри
     * грани отсчитывается с другого края, строка остаётся той же.
     */
    fun mirrorTexel(x: Int, y: Int, slim: Boolean): Pair<Int, Int>? {
        val region = regionAt(x, y, slim) ?: return null
        val targetSide = region.owner.mirror() ?: region.owner
        val targetKind = when (region.kind) {
            SkinFace.RIGHT -> SkinFace.LEFT
            SkinFace.LEFT -> SkinFace.RIGHT
            else -> region.kind
        }
        val target = face(targetSide, targetKind, region.layer, slim)
        val fx = x - region.x
        val fy = y - region.y
        return (target.x + target.width - 1 - fx) to (target.y + fy)
    }

    /** То же, что [mirrorTexel]: куда ляжет зеркальный отпечаток кисти. */
    fun mirrorAt(x: Int, y: Int, slim: Boolean): Pair<Int, Int>? = mirrorTexel(x, y, slim)
}
