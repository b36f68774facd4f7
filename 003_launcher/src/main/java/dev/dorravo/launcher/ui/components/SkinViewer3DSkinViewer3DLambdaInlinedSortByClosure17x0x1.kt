package dev.dorravo.launcher.ui.components

/** Orders drawn quads by ascending depth. */
class SkinViewer3DSkinViewer3DLambdaInlinedSortByClosure17x0x1<T> : Comparator<T> {
    /**
     * Both arguments are cast to Drawn, so any other element type throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as Drawn).depth, (b as Drawn).depth)
}
