/*
 * Draws the brand wordmark as a row: an optional logo, then one Text whose two words are styled
 * separately, both extra-bold.
 */
package dev.dorravo.launcher.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import dev.dorravo.launcher.ui.theme.HfColors

/** Marca "Horizon" en blanco + "Frontier" en mint, con el logo opcional delante. */
@Composable
fun HfBrandTitle(
    modifier: Modifier = Modifier,
    showLogo: Boolean = true,
    logoSize: Dp = 28.dp,
    fontSize: TextUnit = 17.sp,
) {
    // spacedBy adds 9 dp only between children, so when the logo is hidden the text has no leading
    // gap.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showLogo) {
            // The logo size is not tied to fontSize; the defaults pair 28 dp with 17 sp.
            HfLogo(size = logoSize)
        }

        // One annotated string keeps both words on one line with no space, sharing fontSize and
        // letter spacing; -0.02 em at 17 sp tightens each character by about 0.34 sp.
        Text(
            text = buildAnnotatedString {
                withStyle(
                    SpanStyle(
                        color = HfColors.text,
                        fontWeight = FontWeight.ExtraBold,
                    ),
                ) { append("Horizon") }
                // Only the color differs from the first span.
                withStyle(
                    SpanStyle(
                        color = HfColors.mint,
                        fontWeight = FontWeight.ExtraBold,
                    ),
                ) { append("Frontier") }
            },
            fontSize = fontSize,
            letterSpacing = (-0.02).em,
        )
    }
}
