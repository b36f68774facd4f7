/*
 * Holds the shared shapes, base blur radii and surface colors for glass panels; hfGlassSurface
 * picks blur radii and fills from here by variant.
 */
package dev.dorravo.launcher.ui.liquidglass

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import dev.dorravo.launcher.ui.theme.HfColors

object HfLiquidGlassStyle {
    val cardShape = RoundedCornerShape(20.dp)
    val fieldShape = RoundedCornerShape(12.dp)
    val chipShape = RoundedCornerShape(10.dp)
    /**
     * Only the end corners are rounded for the sidebar, and only the bottom corners for the
     * chrome.
     */
    val sidebarShape = RoundedCornerShape(topEnd = 18.dp, bottomEnd = 18.dp)
    val chromeShape = RoundedCornerShape(bottomStart = 14.dp, bottomEnd = 14.dp)

    /**
     * Base radii are multiplied by the clamped blur factor, 0.35 to 1.55, so cardBlur spans
     * roughly 9.8dp to 43.4dp.
     */
    val cardBlur = 28.dp
    val fieldBlur = 14.dp
    val chromeBlur = 32.dp

    /**
     * Panel, field and chrome alphas are further scaled by the configured tint; chip fills are
     * drawn as they stand.
     */
    val panelSurface = Color(0x66080C12)
    val fieldSurface = Color(0x52080C12)
    val chromeSurface = Color(0x6E080C12)
    val chipSurface = Color(0x28FFFFFF)
    val chipSelectedSurface = HfColors.mint.copy(alpha = 0.18f)

    // Светлая кромка стекла: ярче сверху, гаснет книзу.
    val rimTop = Color(0x38FFFFFF)
    val rimBottom = Color(0x0AFFFFFF)
}
