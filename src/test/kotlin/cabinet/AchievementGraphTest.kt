/*
 * Checks that the recenter call sets the pan so the selected node sits in the middle of the view
 * at the current zoom, and leaves the zoom unchanged.
 */
package cabinet

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import dev.dorravo.launcher.profile.CabinetNode
import dev.dorravo.launcher.ui.screens.centerOnSelected
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope

class AchievementGraphTest {
    @Test
    fun `the recenter button puts the selected achievement in the middle of the view at the current zoom`() {
        val nodes = listOf(CabinetNode("a", "A", categoryId = "c"), CabinetNode("b", "B", categoryId = "c", x = 300f, y = 100f))
        val zoom = mutableFloatStateOf(2f)
        val panX = mutableFloatStateOf(0f)
        val panY = mutableFloatStateOf(0f)
        // The button's call, with reduced motion so the view moves at once.
        centerOnSelected(
            nodes, "b", 0f, 0f, zoom, mutableFloatStateOf(800f), mutableFloatStateOf(600f),
            true, MainScope(), mutableStateOf<Job?>(null), panX, panY,
        )
        // Half the 800-wide view is 400, and node b's x of 300 plus 94, scaled by zoom 2, gives a
        // pan of -388.
        assertEquals(400f - (300f + 94f) * 2f, panX.floatValue)
        // Likewise, 300 - (100 + 28) * 2 gives 44.
        assertEquals(300f - (100f + 28f) * 2f, panY.floatValue)
        assertEquals(2f, zoom.floatValue)
    }
}
