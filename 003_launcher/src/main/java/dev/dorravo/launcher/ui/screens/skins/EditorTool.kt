/*
 * Defines the editor's selectable tools, each with a display label and a one-letter hotkey.
 */
package dev.dorravo.launcher.ui.screens.skins

/** Инструменты рисования. */
enum class EditorTool(val label: String, val hotkey: String) {
    Pencil("Карандаш", "B"),
    Eraser("Ластик", "E"),
    Fill("Заливка", "G"),
    Picker("Пипетка", "I"),
}
