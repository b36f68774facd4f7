package dev.dorravo.launcher.ui.screens.skins

/**
 * Сессия редактора скинов: одно общее состояние редактора на всё приложение.
 */
object SkinEditorSession {
    /**
     * The single instance is shared by every screen, so an open skin, its history and the tool
     * settings outlive any one screen.
     */
    val state: SkinEditorState = SkinEditorState()
}
