/*
 * Renders the launcher's vertical navigation rail. Five fixed tabs appear as icon tiles, then a
 * weighted spacer pushes an account avatar tile and a version label to the bottom. SidebarNav
 * handles layout and passes the current tab, the motion flag and the sign-in state to RailItem and
 * AccountRailItem. Each tile keeps its own hover interaction source and animates its colours and
 * sizes toward targets picked by selection first, then hover. Clicks only call onTabSelected, so
 * the highlight moves only when the caller passes the new tab back in. The friend-request badge
 * and the player head are read from FriendsStore and PlayerSkinStore flows inside the tiles.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import dev.dorravo.launcher.config.UiConfig
import dev.dorravo.launcher.ui.NavTab
import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.state.FriendsStore
import dev.dorravo.launcher.ui.state.PlayerSkinStore
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.hfBorder
import dev.dorravo.launcher.ui.theme.hfChromeSurface
import dev.dorravo.launcher.ui.theme.hfMuted
import dev.dorravo.launcher.ui.theme.hfTween
import dev.dorravo.launcher.ui.theme.motionEnabled
import dev.dorravo.launcher.ui.theme.sidebarWidthForScale
import dev.dorravo.launcher.ui.util.mcHeadAvatarUrl

/**
 * List order is the top-to-bottom order of the tiles. Account is left out because AccountRailItem
 * draws it separately at the bottom of the rail.
 */
private val primaryTabs = listOf(
    NavTab.Home,
    NavTab.Friends,
    NavTab.Packs,
    NavTab.Logs,
    NavTab.Settings
)

/**
 * Gives the text used both as tooltip and as icon content description. The when is an expression
 * over the enum, so it must cover every NavTab, Account included, even though the loop below never
 * passes Account.
 */
@Composable
private fun NavTab.label(signedIn: Boolean) = when (this) {
    NavTab.Home     -> appStrings().navHome
    NavTab.Friends  -> appStrings().navFriends
    NavTab.Packs    -> appStrings().navPacks
    NavTab.Logs     -> appStrings().navLogs
    // Example: signedIn true gives navProfile and false gives navAccount, so the same tab reads
    // differently before and after sign-in.
    NavTab.Account  -> if (signedIn) appStrings().navProfile else appStrings().navAccount
    NavTab.Settings -> appStrings().navSettings
}

/**
 * Left icon rail: nav icons in the middle, account avatar at the
 * bottom, version label underneath. Selected tab: mint icon set in a
 * soft mint rounded tile with a mint indicator bar beside it.
 */
@Composable
fun SidebarNav(
    tab: NavTab,
    onTabSelected: (NavTab) -> Unit,
    scale: Float = 1f,
    config: UiConfig = UiConfig(),
    accountName: String? = null,
    signedIn: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The rail width comes from the UI scale, so the rail grows along with the rest of the scaled
    // layout.
    val width = sidebarWidthForScale(scale)
    // Read once here and passed to every tile, so all rail animations share one motion setting
    // through hfTween.
    val motion = config.motionEnabled()
    Column(
        modifier = modifier
            .fillMaxHeight()
            .width(width)
            .background(hfChromeSurface())
            // Right-side hairline only.
            .rightHairline(hfBorder())
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Equality with the current tab means at most one primary tile is selected. When tab is
        // Account, none of these tiles is selected and the bottom slot carries the highlight.
        for (navItem in primaryTabs) {
            RailItem(
                tab = navItem,
                selected = navItem == tab,
                motionEnabled = motion,
                signedIn = signedIn,
                onClick = { onTabSelected(navItem) },
            )
        }
        // The weight takes all leftover height, which pins the avatar and version text to the
        // bottom. If the rail is too short for its contents, the spacer shrinks to zero.
        Spacer(Modifier.weight(1f))
        AccountRailItem(
            selected = tab == NavTab.Account,
            motionEnabled = motion,
            accountName = accountName,
            signedIn = signedIn,
            onClick = { onTabSelected(NavTab.Account) },
        )
        // The version text is a literal here, not read from config or build data.
        Text(
            "3.7.0",
            modifier = Modifier.padding(top = 2.dp),
            color = hfMuted().copy(alpha = 0.55f),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Draws a rectangle one pixel wide (pixels, not dp) along the right edge over the full height,
 * behind the content. Example: a 72 px wide rail gets a strip from x 71 to x 72.
 */
private fun Modifier.rightHairline(color: Color): Modifier = this.drawBehind {
    drawRect(
        color = color,
        topLeft = Offset(size.width - 1f, 0f),
        size = Size(1f, size.height),
    )
}

@Composable
private fun RailItem(
    tab: NavTab,
    selected: Boolean,
    motionEnabled: Boolean,
    signedIn: Boolean,
    onClick: () -> Unit,
) {
    // remember keeps one source per tile across recompositions. hoverable and clickable both use
    // it, so the hover state read below matches the pointer on this tile.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // Selection wins over hover. A hovered selected tile stays mint, and only unselected tiles
    // brighten to Text on hover.
    val tint by animateColorAsState(
        when {
            selected -> HfColors.Mint
            hovered -> HfColors.Text
            else -> hfMuted()
        },
        hfTween(motionEnabled),
        label = "rail_tint",
    )
    val bg by animateColorAsState(
        when {
            selected -> HfColors.Mint.copy(alpha = 0.14f)
            hovered -> Color.White.copy(alpha = 0.06f)
            else -> Color.Transparent
        },
        hfTween(motionEnabled),
        label = "rail_bg",
    )
    // Despite its name, this holds a height in dp for the side bar: 20 dp when selected, 8 dp on
    // hover, 0 when idle. It animates over the 220 passed to hfTween.
    val indicatorAlpha by animateDpAsState(
        when {
            selected -> 20.dp
            hovered -> 8.dp
            else -> 0.dp
        },
        hfTween(motionEnabled, 220),
        label = "rail_indicator",
    )

    val label = tab.label(signedIn)
    // Tooltip text is the same label used as the icon description, shown on the End side of the
    // rail.
    HfTooltip(label, placement = HfTooltipPlacement.End) {
        Box(contentAlignment = Alignment.Center) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(bg)
                    .hfHandCursor()
                    .hoverable(source)
                    .clickable(
                        interactionSource = source,
                        indication = null,
                        onClick = onClick,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                val icon = when (tab) {
                    NavTab.Home -> HfIcons.Home
                    NavTab.Friends -> HfIcons.Group
                    NavTab.Packs -> HfIcons.Layers
                    NavTab.Logs -> HfIcons.Terminal
                    NavTab.Account -> HfIcons.Person
                    NavTab.Settings -> HfIcons.Settings
                }
                // The label doubles as the accessibility description of the icon.
                Icon(icon, label, modifier = Modifier.size(21.dp), tint = tint)
            }
            // Pending friend requests — a small mint count badge on the
            // Friends tile, visible from every tab.
            if (tab == NavTab.Friends) {
                // collectAsState(null) yields null until the flow first emits, and the elvis turns
                // that into 0, so no badge appears before data arrives. Only the Friends tile
                // collects this flow.
                val incoming = FriendsStore.friends.collectAsState(null)
                    .value?.incoming?.size ?: 0
                if (incoming > 0) {
                    // Capped to fit the 16 dp badge: 3 shows "3", 12 shows "9+".
                    val text = if (incoming > 9) "9+" else incoming.toString()
                    // Aligned to the top-end corner, then shifted 4 dp right and 3 dp up, so the
                    // badge overhangs the tile corner.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset(x = 4.dp, y = (-3).dp)
                            .size(16.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(HfColors.Mint),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text,
                            color = Color.Black,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            // Indicator bar left of the tile; its height animates with
            // selection and hover.
            if (indicatorAlpha > 0.dp) {
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .offset(x = (-11).dp)
                        .width(3.dp)
                        .height(indicatorAlpha)
                        .clip(RoundedCornerShape(2.dp))
                        .background(
                            if (selected) HfColors.Mint else HfColors.Muted.copy(alpha = 0.6f)
                        ),
                )
            }
        }
    }
}

/**
 * The account slot pinned to the rail bottom. Signed in it shows the
 * player's head from [PlayerSkinStore], falling back to head art via
 * [mcHeadAvatarUrl] when a name is known; otherwise a generic person
 * glyph.
 */
@Composable
private fun AccountRailItem(
    selected: Boolean,
    motionEnabled: Boolean,
    accountName: String?,
    signedIn: Boolean,
    onClick: () -> Unit,
) {
    // Same per-tile hover source pattern as RailItem, shared by hoverable and clickable.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // Ring priority is selected (mint), then hovered (dimmed text), then a faint white outline.
    val ring by animateColorAsState(
        when {
            selected -> HfColors.Mint
            hovered -> HfColors.Text.copy(alpha = 0.6f)
            else -> Color.White.copy(alpha = 0.14f)
        },
        hfTween(motionEnabled),
        label = "avatar_ring",
    )
    // Example: signed in as "Alex" gives "navProfile · Alex". Signed in with a null or blank name
    // drops the suffix. Signed out always gives navAccount.
    val label = when {
        signedIn && !accountName.isNullOrBlank() -> "${appStrings().navProfile} · $accountName"
        signedIn -> appStrings().navProfile
        else -> appStrings().navAccount
    }
    HfTooltip(label, placement = HfTooltipPlacement.End) {
        // Border and background come after the clip and share its 11 dp corner. The final 4 dp
        // padding leaves a 30 dp content box in the 38 dp tile, which fits the 28 dp head.
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(11.dp))
                .border(2.dp, ring, RoundedCornerShape(11.dp))
                .background(
                    if (selected) HfColors.Mint.copy(alpha = 0.12f)
                    else Color.White.copy(alpha = 0.04f)
                )
                .hfHandCursor()
                .hoverable(source)
                .clickable(
                    interactionSource = source,
                    indication = null,
                    onClick = onClick,
                )
                .padding(4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Null until PlayerSkinStore.skin first emits, so the remote head or the glyph shows
            // in the meantime.
            val skin by PlayerSkinStore.skin.collectAsState(null)
            // The cases are tried in order. A loaded skin image wins, then a remote head by name,
            // then the glyph. Signed out always shows the glyph, even if a skin is loaded.
            when {
                signedIn && skin?.image != null ->
                    PlayerHead(
                        image = skin!!.image!!,
                        modifier = Modifier.size(28.dp).clip(RoundedCornerShape(7.dp)),
                    )
                signedIn && !accountName.isNullOrBlank() ->
                    RemoteIcon(
                        url = mcHeadAvatarUrl(accountName),
                        placeholder = HfIcons.Person,
                        description = label,
                        modifier = Modifier
                            .size(28.dp)
                            .clip(RoundedCornerShape(7.dp)),
                    )
                else ->
                    Icon(
                        HfIcons.Person,
                        label,
                        modifier = Modifier.size(20.dp),
                        tint = if (selected) HfColors.Mint else hfMuted(),
                    )
            }
        }
    }
}
