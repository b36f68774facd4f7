package dev.dorravo.launcher.ui.screens.skins

import kotlinx.coroutines.CoroutineScope

/** Байты скина выбранной записи (Local — из локальной коллекции). Бросает при неудаче. */
internal class SkinsControllerBytesOfClosure2(
    private val pick: SkinPick,
    private val controller: SkinsController,
) : suspend (CoroutineScope) -> ByteArray {
    override suspend fun invoke(scope: CoroutineScope): ByteArray = when (pick) {
        is SkinPick.Local -> controller.store.readBytes(pick.skin.id) ?: error("Файл скина пропал из коллекции.")
        is SkinPick.Catalog -> controller.library.download(pick.skin.url)
        is SkinPick.Community -> controller.library.download(pick.skin.url)
        is SkinPick.Submission -> controller.library.download(pick.skin.url)
    }
}
