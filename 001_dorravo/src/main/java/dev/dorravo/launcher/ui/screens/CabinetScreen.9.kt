/*
 * Builds the cabinet screen's Compose pieces: stat tiles, quest rows with a progress bar, and a
 * wars section made of clan cards. Each quest row passes its progress fraction into
 * CabinetProgressBar, which clamps it before drawing the fill. CabinetWarsContent shows one of two
 * notices or a grid of CabinetWarCard, with the column count taken from the width available.
 * Nothing here keeps state; every piece redraws from its parameters.
 */
package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.dorravo.launcher.profile.CabinetOverview
import dev.dorravo.launcher.profile.CabinetQuest
import dev.dorravo.launcher.profile.CabinetWar
import dev.dorravo.launcher.profile.CabinetWars
import dev.dorravo.launcher.ui.theme.HfColors

@Composable
private fun CabinetStat(
    value: String,
    label: String,
    modifier: Modifier = Modifier,
) {
    // The value sits above its label, 3 dp apart, inside a padded card.
    Column(modifier.hfCard().padding(14.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(value, color = HfColors.text, fontWeight = FontWeight.Bold)
        Text(label, color = HfColors.muted)
    }
}

@Composable
private fun CabinetProgressBar(fraction: Float, modifier: Modifier = Modifier) {
    // Clamping keeps the fill inside the track: 1.4 becomes 1 (full bar) and -0.2 becomes 0 (empty
    // bar).
    val clamped = fraction.coerceIn(0f, 1f)
    Box(
        modifier
            .fillMaxWidth()
            .height(10.dp)
            .background(HfColors.surfaceAlt, RoundedCornerShape(5.dp))
            .border(1.dp, HfColors.border, RoundedCornerShape(5.dp))
            .clip(RoundedCornerShape(5.dp))
    ) {
        // The fill's width is the clamped share of the track, so 0.25 covers a quarter. The outer
        // box's rounded clip trims its edges.
        Box(
            Modifier
                .fillMaxWidth(clamped)
                .height(10.dp)
                .background(HfColors.accent, RoundedCornerShape(5.dp))
        )
    }
}

@Composable
private fun CabinetQuestRow(quest: CabinetQuest, statusLabel: String = "") {
    // statusLabel defaults to an empty string, which leaves the right end of the title row blank.
    Column(
        Modifier
            .hfCard()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the title all leftover width, which keeps the status label pinned at
            // the row's end.
            Text(quest.title, color = HfColors.text, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(statusLabel, color = HfColors.accent, fontWeight = FontWeight.Bold)
        }
        // A blank description is left out entirely, so no extra 7 dp gap appears between the title
        // and the bar.
        if (quest.description.isNotBlank()) {
            Text(quest.description, color = HfColors.muted)
        }
        CabinetProgressBar(quest.progressFraction)
        Text(quest.progressLabel, color = HfColors.muted, fontSize = 12.sp)
    }
}

@Composable
private fun CabinetWarsContent(wars: CabinetWars) {
    // The clan tag is checked first, so a user with no clan sees this notice even if the wars list
    // has entries. Each early return stops before the grid is built.
    if (wars.clanTag.isBlank()) {
        HfCard(modifier = Modifier.fillMaxWidth()) {
            Text("У вас нет клана. Создайте его в игре: /cw create", color = HfColors.muted)
        }
        return
    }
    if (wars.wars.isEmpty()) {
        HfCard(modifier = Modifier.fillMaxWidth()) {
            Text("У [${wars.clanTag}] пока нет войн", color = HfColors.muted)
        }
        return
    }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Two cards per row on wide layouts, one otherwise
        val columns = if (maxWidth >= 950.dp) 2 else 1
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // chunked groups the wars into rows of the column count; at 1000 dp, five wars become
            // rows of 2, 2 and 1.
            wars.wars.chunked(columns).forEach { rowWars ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowWars.forEach { war ->
                        CabinetWarCard(war = war, modifier = Modifier.weight(1f))
                    }
                    // A short last row gets a weighted Spacer, so its lone card keeps half the
                    // width instead of stretching. This never happens with one column.
                    if (rowWars.size < columns) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

@Composable
private fun CabinetWarCard(war: CabinetWar, modifier: Modifier = Modifier) {
    // The status check ignores case. ACTIVE or RESOLVED gives the "live" badge, and any other
    // value, including empty, gives "lobby".
    val isActive = war.status.equals("ACTIVE", ignoreCase = true) || war.status.equals("RESOLVED", ignoreCase = true)
    HfCard(modifier = modifier) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("[${war.attacker}] vs [${war.defender}]", color = HfColors.text, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            HfBadge(if (isActive) "live" else "lobby")
        }
        // The score and timer lines appear only when their labels are non-null.
        war.scoreLabel?.let {
            Text(it, color = HfColors.muted)
        }
        war.timerLabel?.let {
            Text(it, color = HfColors.muted)
        }
    }
}
