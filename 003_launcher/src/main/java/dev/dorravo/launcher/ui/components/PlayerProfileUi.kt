/*
 * Draws a player's profile with Compose, as either a compact pass-status card or a full
 * "passport", both built from a PlayerProfileSnapshot. PassSummaryCard and PlayerPassportBody both
 * hand the pass display to PassStatusBlock. PassStatusBlock picks a status label and tint from the
 * snapshot and offers buttons that open the pass and promote pages under baseUrl.
 * PlayerProfilePassport builds the passport card and an extras column once, then places them side
 * by side or stacked depending on the width available. Retry, logout and open-on-site callbacks
 * are passed straight through to the buttons that trigger them.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.config.UiConfig
import dev.dorravo.launcher.platform.UrlOpener
import dev.dorravo.launcher.profile.PlayerProfileSnapshot
import dev.dorravo.launcher.profile.PlayerSkillSnapshot
import dev.dorravo.launcher.ui.i18n.AppLocale
import dev.dorravo.launcher.ui.i18n.appStrings
import dev.dorravo.launcher.ui.theme.HfColors
import dev.dorravo.launcher.ui.theme.motionEnabled
import dev.dorravo.launcher.ui.util.mcHeadAvatarUrl
import dev.dorravo.launcher.ui.util.professionLabel

/** Карточка статуса пропуска с состояниями загрузки и ошибки. */
@Composable
fun PassSummaryCard(
    snapshot: PlayerProfileSnapshot?,
    loading: Boolean,
    error: String?,
    baseUrl: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val strings = appStrings()
    GlassCard(modifier = modifier.fillMaxWidth()) {
        // Branch order matters: the spinner and the error row appear only while there is no
        // snapshot yet. Once a snapshot exists it wins over loading and error, so old data stays
        // visible during a refresh or after a failed reload. With no snapshot, no loading and no
        // error, the card stays empty.
        when {
            loading && snapshot == null -> Row(
                Modifier.fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = HfColors.mint,
                )
            }
            // The error string's content is never shown. Its presence only selects the generic
            // profileLoadError message.
            error != null && snapshot == null -> Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    strings.profileLoadError,
                    color = HfColors.gold,
                    style = MaterialTheme.typography.bodySmall,
                )
                IconGhostButton(
                    icon = HfIcons.refresh,
                    label = strings.profileRetry,
                    onClick = onRetry,
                )
            }
            // PassStatusBlock is also used inside the full passport, so both views show the pass
            // state the same way.
            snapshot != null -> PassStatusBlock(snapshot, baseUrl)
        }
    }
}

/** Полный «паспорт» игрока. */
@Composable
fun PlayerProfilePassport(
    snapshot: PlayerProfileSnapshot,
    baseUrl: String,
    config: UiConfig,
    locale: AppLocale,
    onLogout: () -> Unit,
    onOpenOnSite: () -> Unit,
    onRetry: () -> Unit,
    loading: Boolean,
    modifier: Modifier = Modifier,
) {
    val strings = appStrings()
    // Both blocks are held as composable lambdas so the same content can go into either the
    // two-column Row or the single Column below without being written twice.
    val passportCard = @Composable {
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            PlayerPassportBody(
                snapshot = snapshot,
                baseUrl = baseUrl,
                config = config,
                locale = locale,
                onLogout = onLogout,
                onOpenOnSite = onOpenOnSite,
                onRetry = onRetry,
                loading = loading,
            )
        }
    }
    val extrasColumn = @Composable {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // A skills card appears only when there is more than one top skill, and the width
            // check below uses the same condition. A single entry never gets its own card here.
            if (snapshot.topSkills.size > 1) {
                GlassCard(modifier = Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            strings.topSkills,
                            color = HfColors.text,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        snapshot.topSkills.forEach { skill ->
                            SkillProgressRow(skill, config, locale)
                        }
                    }
                }
            }
            if (snapshot.achievements.isNotEmpty()) {
                GlassCard(modifier = Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The header count comes from achievementCount, not from the list size. It
                        // can therefore differ from the number of names listed below.
                        Text(
                            strings.achievementsTitle + " (" + snapshot.achievementCount + ")",
                            color = HfColors.text,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        // At most the first 12 achievements are listed. Longer names are cut to
                        // one line with an ellipsis.
                        snapshot.achievements.take(12).forEach { ach ->
                            Text(
                                ach.name,
                                color = HfColors.muted,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }

    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // The layout switches at 1050dp of width. For example, 1200dp is wide and gives the
        // two-column Row, while 900dp falls to the stacked Column.
        val wide = maxWidth >= 1050.dp
        val showSkills = snapshot.topSkills.size > 1
        val showAchievements = snapshot.achievements.isNotEmpty()
        // When neither extra block has anything to show, a wide screen also uses the stacked
        // layout. This avoids an empty right-hand column.
        if (wide && (showSkills || showAchievements)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The weights split the width after spacing as 1.15 to 0.85, so the passport gets
                // 1.15/2.0 = 57.5% and the extras get 42.5%.
                Column(Modifier.weight(1.15f)) {
                    passportCard()
                }
                Column(Modifier.weight(0.85f)) {
                    extrasColumn()
                }
            }
        } else {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                passportCard()
                extrasColumn()
            }
        }
    }
}

@Composable
private fun PlayerPassportBody(
    snapshot: PlayerProfileSnapshot,
    baseUrl: String,
    config: UiConfig,
    locale: AppLocale,
    onLogout: () -> Unit,
    onOpenOnSite: () -> Unit,
    onRetry: () -> Unit,
    loading: Boolean,
) {
    val strings = appStrings()
    // primarySkill may be null; in that case no skill row is drawn under the pass block.
    val primarySkill = snapshot.primarySkill

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar URL is built from the username, with the person icon as fallback.
            // Clipping comes before the border, so the 2dp border follows the circle rather than a
            // square.
            RemoteIcon(
                url = mcHeadAvatarUrl(snapshot.username),
                fallback = HfIcons.person,
                contentDescription = snapshot.username,
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .border(2.dp, HfColors.border, CircleShape),
            )
            Column(Modifier.weight(1f)) {
                Text(
                    snapshot.username,
                    color = HfColors.text,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The registration line is shown only when a formatted date is present.
                snapshot.registeredAtFormatted?.let { reg ->
                    Text(
                        strings.registeredSince(reg),
                        color = HfColors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // A title is shown only if one is equipped and its name is not blank. An empty or
                // whitespace-only name adds no line.
                snapshot.equippedTitle?.name?.takeIf { it.isNotBlank() }?.let { title ->
                    Text(
                        strings.titleLabel + ": " + title,
                        color = HfColors.auroraViolet,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                IconGhostButton(
                    icon = HfIcons.openInNew,
                    label = strings.profileOpenOnSite,
                    onClick = onOpenOnSite,
                )
                // Refresh is disabled while loading, so a second reload cannot be started during
                // one in progress. Logout and open-on-site stay enabled throughout.
                IconGhostButton(
                    icon = HfIcons.refresh,
                    label = strings.profileRetry,
                    onClick = onRetry,
                    enabled = !loading,
                )
                IconGhostButton(
                    icon = HfIcons.logout,
                    label = strings.logout,
                    onClick = onLogout,
                )
            }
        }

        PassStatusBlock(snapshot, baseUrl)

        primarySkill?.let { skill ->
            SkillProgressRow(skill, config, locale)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each of the three counters is shown as its plain toString value, with no formatting
            // or abbreviation.
            StatChip(strings.reputation, snapshot.socialRating.toString())
            StatChip(strings.achievements, snapshot.achievementCount.toString())
            StatChip(strings.referrals, snapshot.referralCount.toString())
        }

        // The clan line needs a tag; the name falls back to the tag. A tag "ABC" with no name
        // therefore shows "ABC [ABC]".
        snapshot.clanTag?.let { tag ->
            val name = snapshot.clanName ?: tag
            Text(
                strings.clan + ": $name [$tag]",
                color = HfColors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Telegram link state controls both the text and its colour: mint when linked, muted when
        // not.
        Text(
            if (snapshot.telegramLinked) strings.telegramLinked else strings.telegramNotLinked,
            color = if (snapshot.telegramLinked) HfColors.mint else HfColors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun PassStatusBlock(snapshot: PlayerProfileSnapshot, baseUrl: String) {
    val strings = appStrings()
    val statusText: String
    val statusColor: Color
    // The inactive check runs first, so "expiring soon" is only considered for an active pass.
    // Inactive and expiring both use gold; only an active pass that is not expiring gets mint.
    when {
        !snapshot.passActive -> {
            statusText = strings.passInactive
            statusColor = HfColors.gold
        }
        snapshot.passExpiringSoon() -> {
            statusText = strings.passExpiringSoon
            statusColor = HfColors.gold
        }
        else -> {
            statusText = strings.passActive
            statusColor = HfColors.mint
        }
    }
    // The remaining-days figure may be null. It is shown only for an active pass, so an inactive
    // pass never shows a day count even when one is computed.
    val remaining = snapshot.passRemainingDaysOrCompute()
    // The single status colour drives the whole block: the background at 12% alpha and the 1dp
    // border at 35% alpha, both using the same 12dp rounded shape as the clip.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(statusColor.copy(alpha = 0.12f))
            .border(1.dp, statusColor.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            statusText,
            color = statusColor,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        if (remaining != null && snapshot.passActive) {
            Text(
                strings.passRemaining(remaining),
                color = HfColors.text,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The expiry date is shown whenever a formatted value exists, including for an inactive
        // pass.
        snapshot.passExpiresFormatted?.let { exp ->
            Text(exp, color = HfColors.muted, style = MaterialTheme.typography.labelSmall)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The label is "renew" for an active pass and "buy" otherwise. Both open the same pass
            // page under baseUrl.
            GhostButton(
                strings.let { if (snapshot.passActive) it.passRenew else it.passBuy },
                {
                    UrlOpener.open("$baseUrl/pass")
                },
                icon = HfIcons.cardMembership,
            )
            // This button is always present, whatever the pass state, and opens the promote page
            // under baseUrl.
            GhostButton(
                strings.passVoteFree,
                {
                    UrlOpener.open("$baseUrl/promote")
                },
                icon = HfIcons.thumbUp,
            )
        }
    }
}

@Composable
private fun SkillProgressRow(snapshot: PlayerSkillSnapshot, config: UiConfig, locale: AppLocale) {
    val strings = appStrings()
    val name = professionLabel(snapshot.id, locale)
    // Progress is clamped to 0..1 before animating, so 1.3 becomes 1.0 and -0.2 becomes 0.0. The
    // bar never overshoots or runs backward.
    val targetProgress = snapshot.progress.coerceIn(0f, 1f)
    motionEnabled(config)
    // Changes in progress animate over 400ms from the previous value to the new one. On first
    // composition the state starts at the target, so a newly shown row does not animate.
    val progress by animateFloatAsState(
        targetValue = targetProgress,
        animationSpec = tween(400),
        label = "skill_progress",
    )
    // The row is capped at 420dp wide, so on the wide layout the level text and XP do not spread
    // across the whole column.
    Column(Modifier.widthIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                strings.skillLevel(name, snapshot.level),
                color = HfColors.text,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                strings.skillXp(snapshot.xp),
                color = HfColors.muted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        HfLinearProgress(progress = progress)
    }
}

@Composable
private fun StatChip(label: String, value: String) {
    // Shows the label in muted small text above its value in medium weight.
    Column {
        Text(label, color = HfColors.muted, style = MaterialTheme.typography.labelSmall)
        Text(value, color = HfColors.text, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
    }
}
