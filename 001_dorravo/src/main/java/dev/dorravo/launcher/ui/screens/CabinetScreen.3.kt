package dev.dorravo.launcher.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import dev.dorravo.launcher.profile.CabinetQuest
import dev.dorravo.launcher.profile.CabinetWar
import dev.dorravo.launcher.profile.CabinetWars
import dev.dorravo.launcher.ui.components.GlassCard
import dev.dorravo.launcher.ui.theme.HfColors

/**
 * Barre de progression fine ; la fraction est bornée à [0, 1].
 */
@Composable
private fun CabinetProgressBar(
    fraction: Float,
    modifier: Modifier = Modifier,
) {
    val safe = fraction.coerceIn(0f, 1f)
    Box(
        modifier
            .fillMaxWidth()
            .height(4.dp)
            .clip(RoundedCornerShape(50))
            .background(HfColors.auroraViolet.copy(alpha = 0.24f)),
    ) {
        if (safe > 0f) {
            Box(
                Modifier
                    .fillMaxWidth(safe)
                    .height(4.dp)
                    .background(HfColors.mint),
            )
        }
    }
}

/**
 * Ligne de quête : libellé + statut, avec une barre de progression si la
 * quête a une cible > 0.
 */
@Composable
private fun CabinetQuestRow(
    quest: CabinetQuest,
    prefix: String = "",
) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Le nom du PNJ passe en fin de ligne.
            val npcSuffix = quest.npcName?.let { " · $it" } ?: ""
            Text(
                "$prefix${quest.name}$npcSuffix",
                color = HfColors.text,
                modifier = Modifier.weight(1f),
                maxLines = 2,
            )
            Text(
                quest.statusLabel,
                color = if (quest.status == "ready") HfColors.gold else HfColors.muted,
            )
        }
        if (quest.target > 0) {
            CabinetProgressBar(quest.progress.toFloat() / quest.target)
        }
    }
}

/**
 * Contenu « Guerres » selon l'état : pas de clan / aucune guerre / cartes.
 */
@Composable
private fun CabinetWarsContent(wars: CabinetWars) {
    if (wars.clanTag == null) {
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Text("Rejoignez un clan pour voir ses guerres.", color = HfColors.muted)
        }
        return
    }
    if (wars.wars.isEmpty()) {
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Text("Aucune guerre en cours pour [${wars.clanTag}].", color = HfColors.muted)
        }
        return
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        Column {
            wars.wars.forEach { war ->
                CabinetWarCard(war, Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * Carte d'une guerre : nom, type, statut et pièces gagnées.
 */
@Composable
private fun CabinetWarCard(war: CabinetWar, modifier: Modifier = Modifier) {
    GlassCard(modifier = modifier) {
        Text(war.name, color = HfColors.gold, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!war.kind.isNullOrBlank()) {
                Box(Modifier.background(HfColors.purple.copy(0.3f)).padding(horizontal = 8.dp, vertical = 2.dp)) {
                    Text(war.kind, color = HfColors.text, fontSize = 10.sp)
                }
            }
            Text(war.statusLabel, color = HfColors.muted, fontSize = 10.sp)
        }
            Text("${war.coinsEarned}/${war.coinsMax} pièces", color = HfColors.mint, fontSize = 10.sp)
        // Opérations qui font progresser la guerre active.
        val advancingOps = war.advancingOps
        if (war.phase == "ACTIVE" && advancingOps.isNotEmpty()) {
            Column(Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Avance avec", color = HfColors.gold, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                advancingOps.forEach { op ->
                    Text("• $op", color = HfColors.text, fontSize = 11.sp)
                }
            }
        }
    }
}
