package dev.dorravo.launcher.skins

/** Часть модели игрока; у левых и правых конечностей есть зеркальная пара. */
enum class MirrorSide {
    HEAD,
    BODY,
    RIGHT_ARM,
    LEFT_ARM,
    RIGHT_LEG,
    LEFT_LEG;

    /** Зеркальная часть (правая ↔ левая конечность); у головы и туловища пары нет. */
    fun mirror(): MirrorSide? = when (this) {
        RIGHT_ARM -> LEFT_ARM
        LEFT_ARM -> RIGHT_ARM
        RIGHT_LEG -> LEFT_LEG
        LEFT_LEG -> RIGHT_LEG
        HEAD, BODY -> null
    }
}

/** Слой скина: основной и внешний (шапка, куртка, рукава, штанины). */
enum class SkinLayer {
    BASE,
    OVERLAY;

    companion object {
        // Те же слои под именами, которыми их зовут 3D-просмотр и редактор.
        val OUTER: SkinLayer get() = OVERLAY
        val MAIN: SkinLayer get() = BASE
        val Primary: SkinLayer get() = BASE
        val Secondary: SkinLayer get() = OVERLAY

        fun all(): List<SkinLayer> = entries
    }
}

/** Модель: классическая (Steve, руки 4 px) или тонкая (Alex, руки 3 px). */
enum class SkinModel { DEFAULT, SLIM }

/** Грань коробки части в развёртке скина. */
enum class SkinFace { TOP, BOTTOM, RIGHT, FRONT, LEFT, BACK }

/** Прямоугольник в текстуре 64×64: левый верхний угол [u], [v] и размер. */
data class SkinQuad(val u: Int, val v: Int, val width: Int, val height: Int)

/** Одна грань одной части на одном слое, в координатах текстуры. */
data class SkinRegion(
    val owner: MirrorSide,
    val kind: SkinFace,
    val layer: SkinLayer,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
) {
    fun contains(px: Int, py: Int): Boolean = px in x until x + width && py in y until y + height
}
