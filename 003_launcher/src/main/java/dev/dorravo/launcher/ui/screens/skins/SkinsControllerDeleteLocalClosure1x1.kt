package dev.dorravo.launcher.ui.screens.skins

import dev.dorravo.launcher.skins.LocalSkin
import kotlinx.coroutines.CoroutineScope

/** Удалить локальный скин. */
internal class SkinsControllerDeleteLocalClosure1x1(
    private val controller: SkinsController,
    private val skin: LocalSkin,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = controller.store.delete(skin.id)
}
