package dev.dorravo.launcher.ui.screens.skins

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import dev.dorravo.launcher.skins.LocalSkin

class SkinListPanesMySkinsPaneLambdaInlinedItemsDefaultClosure1x1x0x5(
    private val items: List<LocalSkin>,
    private val controller: SkinsController,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val item = items[index]
        val skin = SkinPick.Local(item)
        val image by rememberLocalSkin(controller, item)
        SkinTile(
            skin = image,
            slim = item.slim,
            title = item.name,
            subtitle = "${sourceLabel(item.source)} · ${modelLabel(item.slim)}",
            selected = controller.selected?.key == skin.key,
            onClick = remember(controller, skin) { LocalSelectAction(controller = controller, pick = skin) },
        )
    }
}
