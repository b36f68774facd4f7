/*
 * Keeps undo and redo stacks of pixel snapshots for a SkinImage; callers push the pixels before
 * each edit, and undo or redo swap the image's pixels with the top of one stack, moving the
 * replaced array onto the other.
 */
package dev.dorravo.launcher.skins

// стеки undo / redo, undo ограничен capacity
class UndoHistory(
    private val capacity: Int = 100,
) {
    private val undoStack = ArrayDeque<IntArray>()
    private val redoStack = ArrayDeque<IntArray>()

    val canUndo: Boolean get() = undoStack.isNotEmpty()
    val canRedo: Boolean get() = redoStack.isNotEmpty()

    // сохраняем состояние в undo, redo сбрасываем
    fun push(pixels: IntArray) {
        undoStack.addLast(pixels)
        if (undoStack.size > capacity) undoStack.removeFirst() // самое старое состояние выкидываем
        // A new edit makes any pending redo states unreachable.
        redoStack.clear()
    }

    fun undo(image: SkinImage): Boolean {
        // An empty stack returns false and leaves the image untouched.
        val prev = undoStack.removeLastOrNull() ?: return false
        redoStack.addLast(image.pixels)
        image.pixels = prev
        return true
    }

    fun redo(image: SkinImage): Boolean {
        val next = redoStack.removeLastOrNull() ?: return false
        undoStack.addLast(image.pixels)
        image.pixels = next
        return true
    }

    fun clear() {
        undoStack.clear()
        redoStack.clear()
    }
}
