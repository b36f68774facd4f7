package dev.dorravo.launcher.ui.screens.skins

import dev.dorravo.launcher.skins.LocalSkin
import kotlinx.coroutines.CoroutineScope

import java.nio.file.Path

/** Импорт скина из файла в локальную коллекцию. */
internal class SkinsControllerImportFileSkinClosure1x1(
    private val controller: SkinsController,
    private val path: String,
) : suspend (CoroutineScope) -> LocalSkin {
    override suspend fun invoke(scope: CoroutineScope): LocalSkin = controller.store.importSkin(Path.of(path))
}
