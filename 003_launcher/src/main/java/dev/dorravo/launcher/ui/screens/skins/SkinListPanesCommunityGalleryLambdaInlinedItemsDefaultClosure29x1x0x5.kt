package dev.dorravo.launcher.ui.screens.skins

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import dev.dorravo.launcher.profile.CommunitySkin
import dev.dorravo.launcher.ui.state.rememberRemoteSkin

class SkinListPanesCommunityGalleryLambdaInlinedItemsDefaultClosure29x1x0x5(
    private val items: List<CommunitySkin>,
    private val controller: SkinsController,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val item = items[index]
        val skin = SkinPick.Community(item)
        val decoded by rememberRemoteSkin(item.url)
        // A pending like override takes precedence over the item's own like fields.
        val liked = controller.likeOverrides[item.id] ?: item
        SkinTile(
            skin = decoded,
            slim = skin.slim,
            title = item.name,
            subtitle = item.author.takeIf { it.isNotBlank() },
            selected = controller.selected?.key == skin.key,
            onClick = remember(controller, skin) { CommunitySelectAction(controller = controller, pick = skin) },
            likeCount = liked.likes,
            likedByMe = liked.likedByMe,
        )
    }
}
