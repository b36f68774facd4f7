/*
 * Builds a cabinet overview screen as a vertical stack of full-width glass cards: identity, clan,
 * achievements, quests, work, sessions and mail. CabinetOverviewContent receives one
 * CabinetOverview and passes that same instance to every card, in a fixed order. Each card draws a
 * section title in a GlassCard, using the titleMedium style and HfColors.text. CabinetStat is a
 * compact tile styled from the same HfColors palette.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.dorravo.launcher.profile.CabinetOverview
import dev.dorravo.launcher.ui.components.GlassCard
import dev.dorravo.launcher.ui.theme.HfColors

@Composable
private fun CabinetOverviewContent(overview: CabinetOverview) {
    // The box fills the parent's width. The Column adds no spacing between its children, so any
    // gap between cards has to come from the cards themselves.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // The call order below is the on-screen order from top to bottom, so moving a call moves
        // that section.
        Column {
            CabinetIdentityCard(overview)
            CabinetClanCard(overview)
            CabinetAchievementsCard(overview)
            CabinetQuestCard(overview)
            CabinetWorkCard(overview)
            CabinetSessionsCard(overview)
            CabinetMailCard(overview)
        }
    }
}

@Composable
private fun CabinetIdentityCard(overview: CabinetOverview) {
    // fillMaxWidth stretches each card to the Column's full width, so all the sections share the
    // same edges.
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Text("Профиль", style = MaterialTheme.typography.titleMedium, color = HfColors.text)
    }
}

@Composable
private fun CabinetClanCard(overview: CabinetOverview) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Text("Клан", style = MaterialTheme.typography.titleMedium, color = HfColors.text)
    }
}

@Composable
private fun CabinetAchievementsCard(overview: CabinetOverview) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Text("Достижения", style = MaterialTheme.typography.titleMedium, color = HfColors.text)
    }
}

@Composable
private fun CabinetQuestCard(overview: CabinetOverview) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Text("Квесты", style = MaterialTheme.typography.titleMedium, color = HfColors.text)
    }
}

@Composable
private fun CabinetWorkCard(overview: CabinetOverview) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Text("Работа", style = MaterialTheme.typography.titleMedium, color = HfColors.text)
    }
}

@Composable
private fun CabinetSessionsCard(overview: CabinetOverview) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Text("Сессии", style = MaterialTheme.typography.titleMedium, color = HfColors.text)
    }
}

@Composable
private fun CabinetMailCard(overview: CabinetOverview) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Text("Почта", style = MaterialTheme.typography.titleMedium, color = HfColors.text)
    }
}

// Small labelled value tile: muted label above a bold single-line value.
@Composable
private fun CabinetStat(label: String, value: String, modifier: Modifier = Modifier) {
    // Modifier order matters here: clip comes before background so the fill gets the 10dp rounded
    // corners. Padding comes after background, so the 12dp by 10dp inset lies inside the tinted
    // area. The 0.65 alpha lets 35% of what is behind show through.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(HfColors.bgElevated.copy(alpha = 0.65f))
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        Text(label, color = HfColors.muted, style = MaterialTheme.typography.labelSmall)
        // With maxLines set to 1 and Ellipsis overflow, a long value is cut off with "…" and never
        // wraps onto a second line.
        Text(
            value,
            color = HfColors.text,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
