package dev.dorravo.launcher.ui.screens.skins

import dev.dorravo.launcher.skins.LocalSkin
import kotlinx.coroutines.CoroutineScope

/** Переименовать локальный скин. */
internal class SkinsControllerRenameClosure1x1(
    private val controller: SkinsController,
    private val skin: LocalSkin,
    private val name: String,
) : suspend (CoroutineScope) -> LocalSkin? {
    override suspend fun invoke(scope: CoroutineScope): LocalSkin? = controller.store.update(skin.id, name = name)
}
