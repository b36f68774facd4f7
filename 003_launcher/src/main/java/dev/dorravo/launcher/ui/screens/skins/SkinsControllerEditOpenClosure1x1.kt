package dev.dorravo.launcher.ui.screens.skins

/** Открыть скин в редакторе: байты/метаданные → [SkinEditorSession], затем смена вкладки. */
internal class SkinsControllerEditOpenClosure1x1(
    private val controller: SkinsController,
    private val pick: SkinPick,
) : suspend () -> String? {
    override suspend fun invoke(): String? {
        val bytes = controller.bytesOf(pick)
        val localId = (pick as? SkinPick.Local)?.skin?.id
        if (!SkinEditorSession.state.loadPng(bytes, pick.slim, pick.name, localId)) {
            error("Не удалось открыть скин.")
        }
        controller.setTab(3)
        return null
    }
}
