package dev.dorravo.launcher.ui.screens.skins

/** Индексы вкладок экрана скинов. */
object SkinTabs {
    /**
     * Values run consecutively from zero, so each can serve directly as a tab position.
     */
    const val CATALOG = 0
    const val COMMUNITY = 1
    const val MINE = 2
    const val EDITOR = 3
}
