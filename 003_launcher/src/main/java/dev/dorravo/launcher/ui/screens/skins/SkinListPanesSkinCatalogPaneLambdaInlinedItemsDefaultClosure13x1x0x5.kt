package dev.dorravo.launcher.ui.screens.skins

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dev.dorravo.launcher.profile.CatalogSkin
import dev.dorravo.launcher.ui.state.rememberRemoteSkin

class SkinListPanesSkinCatalogPaneLambdaInlinedItemsDefaultClosure13x1x0x5(
    private val items: List<CatalogSkin>,
    private val controller: SkinsController,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val s = items[index]
        val pick = SkinPick.Catalog(s)
        val remote = rememberRemoteSkin(s.url)
        SkinTile(
            skin = remote.value,
            slim = pick.slim,
            name = s.name,
            details = s.category ?: modelLabel(pick.slim),
            selected = controller.selected?.key == pick.key,
            onSelect = remember(controller, pick) { SelectCatalogSkin(controller, pick) },
        )
    }
}
