package dev.dorravo.launcher.ui.screens.skins

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dev.dorravo.launcher.profile.MySkinSubmission
import dev.dorravo.launcher.ui.state.rememberRemoteSkin

class SkinListPanesMySubmissionsLambdaInlinedItemsDefaultClosure7x0x0x5(
    private val items: List<MySkinSubmission>,
    private val controller: SkinsController,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val s = items[index]
        val pick = SkinPick.Submission(s)
        val remote = rememberRemoteSkin(s.url)
        val (badgeLabel, badgeColor) = submissionStatus(s.status)
        val preview = remote.value
        // Rejected submissions show the reject reason instead of the model label
        val details = if (s.status == "rejected") s.rejectReason ?: "Без причины" else modelLabel(pick.slim)
        SkinTile(
            skin = preview,
            slim = pick.slim,
            name = s.name,
            details = details,
            selected = controller.selected?.key == pick.key,
            onSelect = remember(controller, pick) { SkinListPanesMySubmissionsClosure2x1x1x3x1x1(controller, pick) },
            rating = if (s.status == "approved") s.likes else null,
            badge = SkinListPanesMySubmissionsClosure2x1x1x3x3(badgeLabel, badgeColor),
        )
    }
}
