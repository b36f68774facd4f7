package dev.dorravo.launcher.ui.screens.skins

import dev.dorravo.launcher.skins.LocalSkin
import kotlinx.coroutines.CoroutineScope

/** Сменить модель локального скина (classic/slim). */
internal class SkinsControllerSetLocalModelClosure1x1(
    private val controller: SkinsController,
    private val skin: LocalSkin,
    private val slim: Boolean,
) : suspend (CoroutineScope) -> LocalSkin? {
    override suspend fun invoke(scope: CoroutineScope): LocalSkin? =
        controller.store.update(skin.id, model = if (slim) "slim" else "classic")
}
