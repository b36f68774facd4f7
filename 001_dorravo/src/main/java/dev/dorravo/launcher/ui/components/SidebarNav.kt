/*
 * Draws the app's vertical navigation rail. SidebarNav reads the width, motion setting and glass
 * mode once. It then lays out one RailItem for each entry in primaryTabs, a flexible spacer,
 * AccountRailItem pinned at the bottom, and a small muted text line. Each item keeps its own hover
 * interaction and animates its colours toward a target picked by selection first, then hover.
 * Selection is not stored here: the caller passes the current tab and receives onSelect, so a
 * highlight moves only when the caller passes a new tab back in.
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
import dev.dorravo.launcher.ui.liquidglass.HfGlassVariant
import dev.dorravo.launcher.ui.liquidglass.HfLiquidGlassStyle
import dev.dorravo.launcher.ui.liquidglass.hfGlassSurface
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.hfBorder
import dev.dorravo.launcher.ui.theme.hfChromeSurface
import dev.dorravo.launcher.ui.theme.hfMuted
import dev.dorravo.launcher.ui.theme.hfTween
import dev.dorravo.launcher.ui.theme.isLiquidGlassMode
import dev.dorravo.launcher.ui.theme.motionEnabled
import dev.dorravo.launcher.ui.theme.sidebarWidthForScale
import dev.dorravo.launcher.ui.util.mcHeadAvatarUrl

/**
 * Account is not in this list because AccountRailItem draws it separately at the bottom, so adding
 * it here would show it twice.
 */
private val primaryTabs = listOf(NavTab.Home, NavTab.Packs, NavTab.Logs, NavTab.Settings)

/**
 * The when has no else branch, so it must cover every NavTab value, and adding a tab means adding
 * a label here. The mcProfileChrome flag only changes the Account wording.
 */
@Composable
private fun label(tab: NavTab, mcProfileChrome: Boolean): String {
    val strings = appStrings()
    return when (tab) {
        NavTab.Home -> strings.navHome
        NavTab.Packs -> strings.navPacks
        NavTab.Logs -> strings.navLogs
        NavTab.Account -> if (mcProfileChrome) strings.navProfile else strings.navAccount
        NavTab.Settings -> strings.navSettings
    }
}

/**
 * Stateless rail: tab decides which item is highlighted, and clicks only report through onSelect.
 * accountLabel and accountUsesMcProfile are passed down to decide the tooltip and avatar of the
 * bottom item.
 */
@Composable
internal fun SidebarNav(
    tab: NavTab,
    onSelect: (NavTab) -> Unit,
    uiScale: Float = 1f,
    config: UiConfig = UiConfig(),
    accountLabel: String? = null,
    accountUsesMcProfile: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val sidebarWidth = sidebarWidthForScale(uiScale)
    val motion = motionEnabled(config)
    val liquidGlass = isLiquidGlassMode()
    Column(
        modifier = modifier
            .fillMaxHeight()
            .then(
                if (liquidGlass) {
                    // Glass mode insets the panel by 6dp on the start, top and bottom and narrows
                    // it by the same 6dp, so its outer footprint still equals sidebarWidth. For a
                    // 72dp rail, the glass surface is 66dp wide after a 6dp start gap.
                    Modifier
                        .padding(start = 6.dp, top = 6.dp, bottom = 6.dp)
                        .width(sidebarWidth - 6.dp)
                        .hfGlassSurface(shape = HfLiquidGlassStyle.sidebarShape, variant = HfGlassVariant.Sidebar)
                } else {
                    // Flat mode uses the full width. The hairline comes after background in the
                    // chain, so the line is painted over the fill.
                    Modifier
                        .width(sidebarWidth)
                        .background(hfChromeSurface())
                        .rightHairline(hfBorder())
                }
            )
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        primaryTabs.forEach { item ->
            RailItem(
                tab = item,
                selected = item == tab,
                motionEnabled = motion,
                mcProfileChrome = accountUsesMcProfile,
                onClick = { onSelect(item) },
            )
        }
        // The weighted spacer takes all leftover height, which pushes the account item and the
        // text line to the bottom. It relies on the bounded height from fillMaxHeight.
        Spacer(Modifier.weight(1f))
        AccountRailItem(
            selected = tab == NavTab.Account,
            motionEnabled = motion,
            accountLabel = accountLabel,
            accountUsesMcProfile = accountUsesMcProfile,
            onClick = { onSelect(NavTab.Account) },
        )
        // Fixed text drawn in the muted colour at 55% alpha, under the account item.
        Text(
            "3.3.2",
            modifier = Modifier.padding(top = 2.dp),
            color = hfMuted().copy(alpha = 0.55f),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

// Draws a 1px vertical line along the right edge.
private fun Modifier.rightHairline(color: Color): Modifier = drawBehind {
    // The line is 1 pixel wide whatever the density, and starts at width minus 1 so it stays
    // inside the bounds. On a 72px-wide node it covers x from 71 to 72.
    drawRect(
        color,
        topLeft = Offset(size.width - 1f, 0f),
        size = Size(1f, size.height),
    )
}

@Composable
private fun RailItem(
    tab: NavTab,
    selected: Boolean,
    motionEnabled: Boolean,
    mcProfileChrome: Boolean,
    onClick: () -> Unit,
) {
    // The source is remembered so hover state survives recomposition. The same instance is given
    // to hoverable and clickable, so hover and press events are collected together.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Selected wins over hovered, so hovering the active tab keeps it mint instead of switching to
    // the hover colour.
    val iconTint by animateColorAsState(
        when {
            selected -> HfColors.mint
            hovered -> HfColors.text
            else -> hfMuted()
        },
        animationSpec = hfTween(motionEnabled),
        label = "rail_tint",
    )
    val bg by animateColorAsState(
        when {
            selected -> HfColors.mint.copy(alpha = 0.14f)
            hovered -> Color.White.copy(alpha = 0.06f)
            else -> Color.Transparent
        },
        animationSpec = hfTween(motionEnabled),
        label = "rail_bg",
    )
    // The marker height goes to 20dp when selected, 8dp when hovered and 0dp otherwise, animated
    // with its own tween argument.
    val marker by animateDpAsState(
        when {
            selected -> 20.dp
            hovered -> 8.dp
            else -> 0.dp
        },
        animationSpec = hfTween(motionEnabled, 220),
        label = "rail_indicator",
    )
    val tip = label(tab, mcProfileChrome)
    // The same label text serves as the tooltip and the icon's contentDescription.
    HfTooltip(tip, placement = HfTooltipPlacement.End) {
        Box(contentAlignment = Alignment.Center) {
            // Clip comes before background so the fill takes the 12dp rounded shape. indication is
            // null, so the animated bg colour is the only visual press and hover feedback.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(bg)
                    .hfHandCursor()
                    .hoverable(interaction)
                    .clickable(interaction, indication = null, onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    when (tab) {
                        NavTab.Home -> HfIcons.home
                        NavTab.Packs -> HfIcons.layers
                        NavTab.Logs -> HfIcons.terminal
                        NavTab.Account -> HfIcons.person
                        NavTab.Settings -> HfIcons.settings
                    },
                    contentDescription = tip,
                    tint = iconTint,
                    modifier = Modifier.size(21.dp),
                )
            }
            // The marker is only composed while its animated height is above zero. After
            // deselection it shrinks to 0dp and then leaves the layout. Its colour switches at
            // once while the height animates. The -11dp offset puts it to the left of the 42dp
            // button.
            if (marker > 0.dp) {
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .offset(x = (-11).dp)
                        .width(3.dp)
                        .height(marker)
                        .clip(RoundedCornerShape(2.dp))
                        .background(if (selected) HfColors.mint else HfColors.muted.copy(alpha = 0.6f)),
                )
            }
        }
    }
}

/**
 * The bottom account button. It uses a border ring in place of the side marker, and shows either a
 * remote avatar or a person icon.
 */
@Composable
private fun AccountRailItem(
    selected: Boolean,
    motionEnabled: Boolean,
    accountLabel: String?,
    accountUsesMcProfile: Boolean,
    onClick: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val ringColor by animateColorAsState(
        when {
            selected -> HfColors.mint
            hovered -> HfColors.text.copy(alpha = 0.6f)
            else -> Color.White.copy(alpha = 0.14f)
        },
        animationSpec = hfTween(motionEnabled),
        label = "avatar_ring",
    )
    val strings = appStrings()
    // With the profile flag and a label such as Steve, the tip is navProfile followed by " ·
    // Steve". A null or blank label drops the suffix, and without the flag the account wording is
    // used.
    val tip = when {
        accountUsesMcProfile && !accountLabel.isNullOrBlank() -> "${strings.navProfile} · $accountLabel"
        accountUsesMcProfile -> strings.navProfile
        else -> strings.navAccount
    }
    HfTooltip(tip, placement = HfTooltipPlacement.End) {
        // The 4dp padding comes after clickable, so the whole 38dp square takes clicks while the
        // content is inset. The border uses the same 11dp shape as the clip so the ring follows
        // the rounded edge.
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(11.dp))
                .border(2.dp, ringColor, RoundedCornerShape(11.dp))
                .background(if (selected) HfColors.mint.copy(alpha = 0.12f) else Color.White.copy(alpha = 0.04f))
                .hfHandCursor()
                .hoverable(interaction)
                .clickable(interaction, indication = null, onClick = onClick)
                .padding(4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // This is the same condition as the first tip branch, so accountLabel is smart-cast to
            // non-null for mcHeadAvatarUrl. HfIcons.person is passed as the fallback.
            if (accountUsesMcProfile && !accountLabel.isNullOrBlank()) {
                RemoteIcon(
                    url = mcHeadAvatarUrl(accountLabel),
                    fallback = HfIcons.person,
                    contentDescription = tip,
                    modifier = Modifier
                        .size(28.dp)
                        .clip(RoundedCornerShape(7.dp)),
                )
            } else {
                // Without a usable profile label, a plain person icon is shown, mint when selected
                // and muted otherwise.
                Icon(
                    HfIcons.person,
                    contentDescription = tip,
                    tint = if (selected) HfColors.mint else hfMuted(),
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}
