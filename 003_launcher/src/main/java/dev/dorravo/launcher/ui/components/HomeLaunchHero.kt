/*
 * Builds the home screen's hero card for one launcher instance. It draws a pack cover with a
 * darkening gradient and a logo, then stacks an account chip, the pack name, a loader and version
 * line, status badges, a one-line summary and the action buttons on top. Nearly everything shown
 * depends on the single HomeActionState passed in: statusBadge picks the first badge, and separate
 * `when` blocks pick the summary text, the main button's label and its icon. The card keeps no
 * state of its own; the account chip reads the live skin from PlayerSkinStore, and every click is
 * handed to the caller's lambdas.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.dorravo.launcher.auth.AccountType
import dev.dorravo.launcher.auth.LauncherAccount
import dev.dorravo.launcher.instance.LauncherInstance
import dev.dorravo.launcher.ui.HomeActionState
import dev.dorravo.launcher.ui.i18n.AppStrings
import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.state.PlayerSkinStore
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.HfRadius
import dev.dorravo.launcher.ui.theme.HfTone
import dev.dorravo.launcher.ui.util.mcHeadAvatarUrl
import dev.dorravo.launcher.update.ServerStatus

/**
 * Hero card for the given instance. The caller decides the action state and supplies the handlers,
 * and this function maps that state to text, badges and button look. The main button always calls
 * onPlay whatever the state. The label and icon only tell the user what that click will do.
 */
@Composable
fun HomeLaunchHero(
    instance: LauncherInstance,
    autoConnectTarget: String,
    serverStatus: ServerStatus,
    compact: Boolean,
    account: LauncherAccount?,
    isPrimaryPack: Boolean,
    autoConnect: Boolean,
    state: HomeActionState,
    onPlay: () -> Unit,
    onOpenFolder: () -> Unit,
    onAccountClick: () -> Unit,
    onAllPacks: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val strings = appStrings()
    // Only an account of type HORIZON counts as signed in. A null account gives false, because a
    // null type never equals HORIZON.
    val authenticated = account?.type == AccountType.HORIZON
    // The cover seed is the source pack id, or the instance id when that is null. Instances from
    // the same source pack therefore share the same generated cover.
    PackCover(
        seed = instance.sourcePackId ?: instance.id,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 250.dp)
            .border(1.dp, HfColors.hairlineStrong, HfRadius.hero),
        shape = HfRadius.hero,
        colors = HfColors.mint to HfColors.violet,
    ) {
        // BoxWithConstraints exposes the measured height, so the gradient's endY can match the
        // card's real height in pixels. The fade then runs from fully transparent at the top to
        // 60% black at the bottom edge, whatever the card's height. matchParentSize makes this
        // layer follow the cover's size without changing it.
        BoxWithConstraints(Modifier.matchParentSize()) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Black.copy(alpha = 0.6f)),
                            endY = constraints.maxHeight.toFloat(),
                        ),
                    ),
            )
            // Declared after the gradient box, so the logo is drawn above the darkening layer.
            homeLaunchHeroLogo()
        }
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) makes the eyebrow take all the leftover width, which pushes the
                // account chip to the end of the row.
                HfEyebrow(strings.homePrimaryPackEyebrow, Modifier.weight(1f), HfColors.mint)
                AccountChip(account, authenticated, onAccountClick)
            }
            Spacer(Modifier.height(6.dp))
            Text(
                instance.name,
                style = MaterialTheme.typography.displaySmall,
                color = HfColors.text,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 720.dp),
            )
            Spacer(Modifier.height(4.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon and the text below both call resolvedLoaderType(), so they always show
                // the same loader.
                LoaderIcon(instance.resolvedLoaderType(), "", null, size = 16.dp)
                Text(
                    buildString {
                        append(instance.resolvedLoaderType().displayName())
                        append(" ")
                        append(instance.mcVersion)
                        instance.installedPackVersion?.let { append(" · v$it") }
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    color = HfColors.textSecondary,
                )
            }
            Spacer(Modifier.height(14.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // statusBadge returns a Triple, which is split here into the badge's label, tone
                // and icon.
                val (label, tone, icon) = statusBadge(state, strings)
                HfBadge(label, tone = tone, icon = icon, style = HfBadgeStyle.Overlay)
                // The auto-connect badge appears only when auto-connect is on and the state is
                // PLAY. In UPDATE or SIGN_IN, for example, the badge is hidden even if
                // auto-connect is enabled.
                if (autoConnect && state == HomeActionState.PLAY) {
                    HfBadge(strings.homeAutoConnectBadge, icon = HfIcons.bolt, style = HfBadgeStyle.Overlay)
                }
                if (isPrimaryPack) {
                    HfBadge(strings.primaryPackChip, icon = HfIcons.star, style = HfBadgeStyle.Overlay)
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                when (state) {
                    // This `when` has no else branch, so it must cover every HomeActionState.
                    // Adding a new state will stop compilation until a summary is given for it
                    // here.
                    HomeActionState.PLAY -> if (autoConnect) strings.playAutoConnect(autoConnectTarget) else strings.playStatusReady
                    // The summary always passes a count of 1, because this card describes a single
                    // pack.
                    HomeActionState.UPDATE -> strings.packUpdatesSummary(1)
                    HomeActionState.CHOOSE_PACK -> strings.noPacksInstalled
                    HomeActionState.PREPARE -> strings.minecraftNotReadyBanner
                    HomeActionState.SIGN_IN -> strings.playLoginRequired
                    HomeActionState.RUNNING -> strings.playButtonRunning
                    HomeActionState.BUSY -> strings.playButtonOtherWork
                },
                style = MaterialTheme.typography.bodySmall,
                color = HfColors.textSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 640.dp),
            )
            Spacer(Modifier.height(18.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                // Like the summary, the label covers all seven states with no fallback. A new
                // state needs a label here too.
                val playLabel = when (state) {
                    HomeActionState.PLAY -> strings.playButtonLaunch
                    HomeActionState.UPDATE -> strings.playButtonUpdatePack
                    HomeActionState.CHOOSE_PACK -> strings.playButtonChoosePack
                    HomeActionState.PREPARE -> strings.playButtonPrepare
                    HomeActionState.SIGN_IN -> strings.playButtonLogin
                    HomeActionState.RUNNING -> strings.playButtonRunning
                    HomeActionState.BUSY -> strings.playButtonBusy
                }
                // Only three states get their own icon. Every other state, including BUSY and
                // RUNNING, falls back to the play arrow.
                val playIcon = when (state) {
                    HomeActionState.SIGN_IN -> HfIcons.login
                    HomeActionState.CHOOSE_PACK -> HfIcons.layers
                    HomeActionState.UPDATE -> HfIcons.upgrade
                    else -> HfIcons.playArrow
                }
                // The button is disabled only in BUSY and RUNNING. In UPDATE it switches to the
                // warning accent so it matches the update badge. pulse is always true.
                GlowButton(
                    text = playLabel,
                    icon = playIcon,
                    onClick = onPlay,
                    enabled = state != HomeActionState.BUSY && state != HomeActionState.RUNNING,
                    pulse = true,
                    modifier = Modifier.widthIn(min = 200.dp),
                    accent = if (state == HomeActionState.UPDATE) HfTone.Warning else HfTone.Accent,
                )
                // These two buttons stay enabled in every state, so the user can open the pack
                // list or the folder even while a game is running.
                HeroIconButton(HfIcons.layers, strings.homeAllPacks, onAllPacks)
                HeroIconButton(HfIcons.folderOpen, strings.openFolder, onOpenFolder)
            }
        }
    }
}

@Composable
private fun HeroIconButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    // Fixed at 48dp so the icon buttons line up with the main button in the flow row.
    IconGhostButton(icon, label, onClick, Modifier.size(48.dp))
}

/**
 * Returns the label, tone and icon for the first status badge. The exhaustive `when` gives exactly
 * one result for each of the seven states.
 */
private fun statusBadge(action: HomeActionState, strings: AppStrings): Triple<String, HfTone, androidx.compose.ui.graphics.vector.ImageVector> =
    when (action) {
        HomeActionState.SIGN_IN -> Triple(strings.authStatusGuest, HfTone.Neutral, HfIcons.person)
        HomeActionState.CHOOSE_PACK -> Triple(strings.playButtonChoosePack, HfTone.Neutral, HfIcons.layers)
        HomeActionState.PREPARE -> Triple(strings.homeNeedsPrepBadge, HfTone.Warning, HfIcons.cloudDownload)
        HomeActionState.UPDATE -> Triple(strings.playButtonUpdatePack, HfTone.Warning, HfIcons.upgrade)
        HomeActionState.BUSY -> Triple(strings.playButtonBusy, HfTone.Info, HfIcons.refresh)
        HomeActionState.RUNNING -> Triple(strings.playButtonRunning, HfTone.Accent, HfIcons.playArrow)
        HomeActionState.PLAY -> Triple(strings.homeReadyBadge, HfTone.Accent, HfIcons.check)
    }

/**
 * A clickable pill that shows the signed-in player's skin head, their avatar and name, or an
 * offline or login prompt. The whole pill forwards clicks to onClick.
 */
@Composable
private fun AccountChip(account: LauncherAccount?, authenticated: Boolean, onClick: () -> Unit) {
    val strings = appStrings()
    val username = account?.username
    HfPill(
        tint = Color(0x99070A10),
        border = Color.White.copy(alpha = 0.10f),
        height = 30.dp,
        modifier = Modifier
            .hfHandCursor()
            .clip(HfRadius.pill)
            .then(
                Modifier.clickableNoIndication(onClick)
            ),
    ) {
        // Collecting the StateFlow-like skin here recomposes the chip whenever PlayerSkinStore
        // publishes a new skin.
        val liveSkin by PlayerSkinStore.skin.collectAsState()
        val liveImage = liveSkin?.image
        // A live skin is used only for an authenticated account. This branch shows the head alone,
        // without the username text.
        if (authenticated && liveImage != null) {
            PlayerHead(
                skin = liveImage,
                modifier = Modifier
                    .size(18.dp)
                    .clip(HfRadius.small),
            )
        } else if (authenticated && !username.isNullOrBlank()) {
            // Without a live skin, the avatar is loaded from a URL built from the username, with
            // the person icon as a fallback. This branch is skipped for a null or blank username.
            RemoteIcon(
                mcHeadAvatarUrl(username),
                HfIcons.person,
                null,
                modifier = Modifier.size(18.dp).clip(HfRadius.small),
            )
            Text(
                username,
                style = MaterialTheme.typography.labelMedium,
                color = HfColors.text,
                maxLines = 1,
            )
        } else {
            // A non-null account that reaches this branch shows a gold person icon and the offline
            // label. This covers any non-HORIZON account, or a HORIZON one with a blank name. A
            // null account shows a muted login icon and the login label instead.
            Icon(
                if (account != null) HfIcons.person else HfIcons.login,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = if (account != null) HfColors.gold else HfColors.muted,
            )
            Text(
                if (account != null) strings.authStatusOffline else strings.login,
                style = MaterialTheme.typography.labelMedium,
                color = HfColors.textSecondary,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun Modifier.clickableNoIndication(onClick: () -> Unit): Modifier {
    // remember keeps the same interaction source across recompositions, so the click state is not
    // reset each frame. Passing null as the indication removes the ripple.
    val interaction = remember { MutableInteractionSource() }
    return clickable(
        interactionSource = interaction,
        indication = null,
        onClick = onClick,
    )
}
