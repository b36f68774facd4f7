/*
 * Implements a skin color picker made of a hex field with a preview square, a saturation/value
 * square, a hue bar, and preset and recent swatch grids, and every control reports its pick
 * through one onColor callback. The caller owns the actual color and passes it back in. The picker
 * keeps its own hue, saturation and value in remembered state, so hue survives while the color
 * passes through gray or black. An effect resyncs that state and the hex text whenever the
 * incoming color stops matching it. All HSV math goes through java.awt.Color HSB helpers, with
 * alpha forced to opaque.
 */
package dev.dorravo.launcher.ui.screens.skins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.dorravo.launcher.ui.theme.HfColors

import java.awt.Color as AwtColor

/**
 * Sixteen opaque ARGB presets written as Long literals, because 0xFF... does not fit in a positive
 * Int. toInt keeps the bit pattern, and SwatchRows lays the list out as two rows of eight.
 */
private val PRESETS = listOf(
    0xFFFFFFFF, 0xFFC9CED6, 0xFF6B7380, 0xFF1C1F24,
    0xFFF2D3B3, 0xFFE0AC8A, 0xFFA8714F, 0xFF5C3A24,
    0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047,
    0xFF00897B, 0xFF1E88E5, 0xFF5E35B1, 0xFFD81B60,
).map { it.toInt() }

/**
 * Extracts the red, green and blue bytes and ignores alpha, then returns hue, saturation and
 * brightness, each in 0..1.
 */
private fun hsv(argb: Int): FloatArray {
    val r = (argb shr 16) and 0xFF
    val g = (argb shr 8) and 0xFF
    val b = argb and 0xFF
    return AwtColor.RGBtoHSB(r, g, b, null)
}

/**
 * ORing in 0xFF000000 makes the result opaque, so it compares equal to parseHex output and to the
 * presets in the equality checks below.
 */
private fun fromHsv(h: Float, s: Float, v: Float): Int {
    return AwtColor.HSBtoRGB(h, s, v) or 0xFF000000.toInt()
}

/**
 * Masks off alpha and prints six uppercase hex digits; for example, 0xFF1E88E5 becomes "#1E88E5".
 */
fun hexOf(argb: Int): String = "#%06X".format(argb and 0xFFFFFF)

/**
 * Trims whitespace and an optional leading "#" and requires exactly six digits, so "1e88e5" gives
 * 0xFF1E88E5, while "#FFF" or "GGGGGG" gives null.
 */
private fun parseHex(text: String): Int? {
    val t = text.trim().removePrefix("#")
    if (t.length != 6) return null
    return t.toIntOrNull(16)?.let { it or 0xFF000000.toInt() }
}

/**
 * A selected swatch gets a 2dp mint border and the others a faint 1dp white one; size is in dp and
 * defaults to 20.
 */
@Composable
fun ColorSwatch(color: Int, selected: Boolean, onClick: () -> Unit, size: Int = 20) {
    val shape = RoundedCornerShape(5.dp)
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(shape)
            .background(Color(color))
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) HfColors.mint else Color.White.copy(alpha = 0.18f),
                shape = shape,
            )
            .clickable(onClick = onClick),
    )
}

@Composable
fun SkinColorPicker(
    color: Int,
    list: List<Int>,
    onColor: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // These initializers run only on first composition, and later changes to color reach the state
    // through the LaunchedEffect below.
    var hState by remember { mutableFloatStateOf(hsv(color)[0]) }
    var sState by remember { mutableFloatStateOf(hsv(color)[1]) }
    var vState by remember { mutableFloatStateOf(hsv(color)[2]) }
    var hex by remember { mutableStateOf(hexOf(color)) }

    // Runs whenever color changes. If the local HSV already produces that color, the change came
    // from this picker's own gestures, and the state is left as is so rounding cannot nudge the
    // markers.
    LaunchedEffect(color) {
        if (fromHsv(hState, sState, vState) != color) {
            val hsb = hsv(color)
            // RGBtoHSB reports hue 0 for grays and black, so the old hue is kept unless both
            // saturation and value are positive; typing #000000 therefore leaves the hue bar where
            // it was.
            if (hsb[1] > 0f && hsb[2] > 0f) hState = hsb[0]
            sState = hsb[1]; vState = hsb[2]
        }
        // Normalizes the field to "#RRGGBB" uppercase after each accepted color.
        hex = hexOf(color)
    }

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // Hex + preview
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(
                modifier = Modifier.size(28.dp).clip(RoundedCornerShape(7.dp))
                    .background(Color(color)).border(1.dp, Color.White.copy(alpha = 0.25f), RoundedCornerShape(7.dp)),
            )
            // Keeps at most seven characters, a "#" plus six digits, and reports a color as soon
            // as the text parses; onDone reports the current text again.
            OutlinedTextField(
                value = hex,
                onValueChange = { v ->
                    hex = v.take(7)
                    parseHex(v)?.let { onColor(it) }
                },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = HfColors.text, fontSize = 13.sp),
                keyboardActions = KeyboardActions(onDone = { parseHex(hex)?.let { onColor(it) } }),
                singleLine = true,
            )
        }

        // SV box
        Canvas(
            modifier = Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(8.dp))
                .pointerInput(Unit) {
                    // x maps to saturation and inverted y maps to value, both clamped to the
                    // edges. In a 120×120 px area, a tap at (60, 30) gives s = 0.5 and v = 0.75.
                    detectTapGestures { o ->
                        sState = (o.x / size.width).coerceIn(0f, 1f)
                        vState = 1f - (o.y / size.height).coerceIn(0f, 1f)
                        onColor(fromHsv(hState, sState, vState))
                    }
                }
                .pointerInput(Unit) {
                    detectDragGestures { c, _ ->
                        sState = (c.position.x / size.width).coerceIn(0f, 1f)
                        vState = 1f - (c.position.y / size.height).coerceIn(0f, 1f)
                        onColor(fromHsv(hState, sState, vState))
                    }
                },
        ) {
            // White-to-pure-hue horizontally, overlaid with transparent-to-black vertically,
            // matches the saturation/value mapping used by the gestures.
            drawRect(brush = Brush.horizontalGradient(listOf(Color.White, Color(fromHsv(hState, 1f, 1f)))))
            drawRect(brush = Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
            // Inverse of the gesture mapping, so the ring sits exactly where the last tap or drag
            // landed.
            val cx = sState * size.width; val cy = (1f - vState) * size.height
            drawCircle(Color.Black.copy(alpha = 0.6f), 6f, Offset(cx, cy), style = Stroke(3f))
            drawCircle(Color.White, 6f, Offset(cx, cy), style = Stroke(1.5f))
        }

        // Hue bar
        val hueColors = remember { (0..6).map { Color(fromHsv(it / 6f, 1f, 1f)) } }
        // Seven stops at hue 0, 1/6, …, 1, with red at both ends so the gradient wraps around.
        Canvas(
            modifier = Modifier.fillMaxWidth().height(14.dp).clip(RoundedCornerShape(7.dp))
                .pointerInput(Unit) {
                    // Hue is clamped to 0..0.999 instead of reaching 1, so hState stays below 1.
                    detectTapGestures { o ->
                        hState = (o.x / size.width).coerceIn(0f, 0.999f)
                        onColor(fromHsv(hState, sState, vState))
                    }
                }
                .pointerInput(Unit) {
                    detectDragGestures { c, _ ->
                        hState = (c.position.x / size.width).coerceIn(0f, 0.999f)
                        onColor(fromHsv(hState, sState, vState))
                    }
                },
        ) {
            drawRect(brush = Brush.horizontalGradient(hueColors))
            // The marker's x position is hue times width, mirroring the tap and drag mapping.
            val hx = hState * size.width
            drawLine(Color.White, Offset(hx, 0f), Offset(hx, size.height), strokeWidth = 3f)
        }

        // Presets are always shown, while the heading and recent colors appear only when list is
        // non-empty.
        SwatchRows(PRESETS, color, onColor)
        if (list.isNotEmpty()) {
            Text("Недавние", color = HfColors.muted, fontSize = 12.sp)
            SwatchRows(list, color, onColor)
        }
    }
}

@Composable
private fun SwatchRows(list: List<Int>, selected: Int, onColor: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // Eight swatches per row, with a shorter last row; ten colors give rows of 8 and 2.
        list.chunked(8).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                // Selection uses exact Int equality, so only a swatch with the same ARGB value,
                // including alpha, is highlighted.
                row.forEach { n -> ColorSwatch(color = n, selected = n == selected, onClick = { onColor(n) }) }
            }
        }
    }
}
