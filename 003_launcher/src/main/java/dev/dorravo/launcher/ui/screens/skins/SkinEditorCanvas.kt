/*
 * Draws the 64×64 skin editor canvas and turns pointer input into zooming, panning, painting and
 * color picking. SkinEditorCanvas stacks a backing rectangle, a checkerboard under the used
 * regions, the skin texture, layer dimming, a grid, region outlines and hover marks, all scaled by
 * viewport.cell and shifted by viewport.offset. EditorPointerHandler runs a suspended event loop
 * that changes the viewport and the editor state. It also writes the hovered texel into a shared
 * MutableState, which the canvas reads on its next draw.
 */
package dev.dorravo.launcher.ui.screens.skins

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import dev.dorravo.launcher.skins.SkinLayer
import dev.dorravo.launcher.skins.SkinRegion
import dev.dorravo.launcher.skins.SkinTexelLookup
import dev.dorravo.launcher.skins.SkinTexture
import dev.dorravo.launcher.ui.state.toDecodedSkin
import dev.dorravo.launcher.ui.theme.HfColors

import java.util.concurrent.atomic.AtomicReference
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed

/** Подпись для клетки (x, y) развёртки скина. */
fun describeTexel(x: Int, y: Int, slim: Boolean): String {
    // regionAt gives null for texels outside every region of the layout, so those get a short
    // "unused" label instead of owner and kind names.
    val region = SkinTexelLookup.regionAt(x, y, slim) ?: return "($x, $y) — не используется"
    val layer = if (region.layer == SkinLayer.MAIN) "основной слой" else "второй слой"
    return "${region.owner.name} · ${region.kind.name} · $layer · ($x, $y)"
}

/**
 * Builds a 64×64 texture in which only texels inside the regions for the given slim flag are
 * filled; all others stay 0, which is fully transparent ARGB.
 */
private fun checkerboard(slim: Boolean): ImageBitmap {
    // Тёмно-серая шахматка-подложка под используемыми частями развёртки; остальное прозрачно.
    val pixels = IntArray(64 * 64)
    val light = 0xFF3A4250.toInt()
    val dark = 0xFF2C333F.toInt()
    for (region in SkinTexelLookup.regions(slim)) {
        for (y in region.y until region.y + region.height) {
            for (x in region.x until region.x + region.width) {
                // Texels alternate by coordinate parity, e.g. (8, 0) is light and (9, 0) is dark,
                // so neighbouring cells always differ.
                pixels[y * 64 + x] = if ((x + y) % 2 == 0) light else dark
            }
        }
    }
    // The pixel array goes through the same texture-to-bitmap path used for skins, so it can be
    // drawn with drawImage.
    return SkinTexture.fromPixels(pixels).toDecodedSkin(slim).bitmap
}

@Composable
internal fun SkinEditorCanvas(
    state: SkinEditorState,
    viewport: EditorViewport,
    hover: MutableState<Pair<Int, Int>?>,
    onInteract: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val slim = state.slim
    // Both the checkerboard and the region list depend only on slim, so they are rebuilt only when
    // the arm model changes.
    val checker = remember(slim) { checkerboard(slim) }
    val regions = remember(slim) { SkinTexelLookup.regions(slim) }

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { size ->
                val firstMeasure = viewport.size == IntSize.Zero
                viewport.size = size
                // Fits the view on the first real measurement, or when the cell size is still
                // zero; later resizes keep the user's zoom and pan.
                if (firstMeasure || viewport.cell == 0f) viewport.fit()
            }
            .pointerInput(state, viewport) {
                val panning = AtomicReference<Boolean?>(false)
                val strokeActive = AtomicReference<Boolean?>(false)
                val lastLocal = AtomicReference<Offset?>(Offset.Zero)
                // The three references hold the handler's drag and stroke flags plus the last
                // pointer position. They live inside pointerInput, so they reset to false and
                // Offset.Zero whenever state or viewport changes and the block restarts.
                awaitPointerEventScope(
                    EditorPointerHandler(
                        viewport,
                        onInteract,
                        lastLocal,
                        strokeActive,
                        state,
                        panning,
                        hover,
                    )
                )
            },
    ) {
        val cell = viewport.cell
        // Nothing is drawn until fit() has produced a positive cell size, which avoids zero-sized
        // images.
        if (cell <= 0f) return@Canvas
        val origin = viewport.offset
        // The texture's screen size is 64 cells truncated to whole pixels, e.g. cell 10.5 gives
        // 672×672.
        val texSize = IntSize((cell * 64).toInt(), (cell * 64).toInt())
        val texOffset = IntOffset(origin.x.toInt(), origin.y.toInt())

        // Подложка, шахматка, затем текстура холста.
        drawRect(
            color = Color(0xFF151A22),
            topLeft = origin,
            size = Size(cell * 64, cell * 64),
        )
        // FilterQuality.None keeps each texel a hard-edged square when scaled up.
        drawImage(checker, dstOffset = texOffset, dstSize = texSize, filterQuality = FilterQuality.None)
        drawImage(state.canvasImage.bitmap, dstOffset = texOffset, dstSize = texSize, filterQuality = FilterQuality.None)

        // Затенение всех частей, кроме текущего слоя.
        state.editLayer?.let { layer ->
            for (region in regions) {
                if (region.layer != layer) {
                    // When a layer is being edited, every region of the other layer is covered
                    // with 62% black so only the active layer stands out.
                    drawRegion(region, origin, cell, Color.Black.copy(alpha = 0.62f))
                }
            }
        }

        // Сетка клеток — только когда видно глазу.
        if (state.grid && cell >= 8f) {
            for (region in regions) {
                // Loops start at 1, so only interior lines are drawn; the outer edges come from
                // the region outlines below.
                for (col in 1 until region.width) {
                    drawLine(
                        color = Color.White.copy(alpha = 0.07f),
                        start = Offset(origin.x + (region.x + col) * cell, origin.y + region.y * cell),
                        end = Offset(origin.x + (region.x + col) * cell, origin.y + (region.y + region.height) * cell),
                    )
                }
                for (row in 1 until region.height) {
                    drawLine(
                        color = Color.White.copy(alpha = 0.07f),
                        start = Offset(origin.x + region.x * cell, origin.y + (region.y + row) * cell),
                        end = Offset(origin.x + (region.x + region.width) * cell, origin.y + (region.y + row) * cell),
                    )
                }
            }
        }

        // Тонкие края частей.
        for (region in regions) {
            drawRect(
                color = Color.White.copy(alpha = 0.22f),
                topLeft = Offset(origin.x + region.x * cell, origin.y + region.y * cell),
                size = Size(region.width * cell, region.height * cell),
                style = Stroke(width = 1f),
            )
        }

        // Курсор: подсветка всей части, зеркальный отпечаток и рамка клетки.
        val (hx, hy) = hover.value ?: return@Canvas
        // The hovered texel's whole region gets a mint outline; texels outside any region get only
        // the cell frame.
        SkinTexelLookup.regionAt(hx, hy, slim)?.let { part ->
            drawRect(
                color = HfColors.mint,
                topLeft = Offset(origin.x + part.x * cell, origin.y + part.y * cell),
                size = Size(part.width * cell, part.height * cell),
                style = Stroke(width = 2f),
            )
            if (state.mirror) {
                // In mirror mode, the texel that mirrorAt pairs with the hovered one is framed in
                // violet, when a pair exists.
                SkinTexelLookup.mirrorAt(hx, hy, slim)?.let { (mx, my) ->
                    drawRect(
                        color = HfColors.violet,
                        topLeft = Offset(origin.x + mx * cell, origin.y + my * cell),
                        size = Size(cell, cell),
                        style = Stroke(width = 1.5f),
                    )
                }
            }
        }
        // The frame for the exact hovered cell is drawn last, so it sits on top of the region
        // outlines.
        drawRect(
            color = Color.White,
            topLeft = Offset(origin.x + hx * cell, origin.y + hy * cell),
            size = Size(cell, cell),
            style = Stroke(width = 1.5f),
        )
    }
}

/**
 * Fills one region's rectangle in screen coordinates, converting texel units with origin +
 * coordinate × cell.
 */
private fun DrawScope.drawRegion(
    region: SkinRegion,
    origin: Offset,
    cell: Float,
    color: Color,
) {
    drawRect(
        color = color,
        topLeft = Offset(origin.x + region.x * cell, origin.y + region.y * cell),
        size = Size(region.width * cell, region.height * cell),
    )
}

/**
 * Обработка событий указателя на холсте редактора: масштаб колесом, панорамирование
 * средней/правой кнопкой, рисование и пипетка левой, подсветка пикселя под курсором.
 */
internal class EditorPointerHandler(
    private val viewport: EditorViewport,
    private val onInteract: () -> Unit,
    private val last: AtomicReference<Offset?>,
    private val panning: AtomicReference<Boolean?>,
    private val state: SkinEditorState,
    private val painting: AtomicReference<Boolean?>,
    private val hover: MutableState<Pair<Int, Int>?>,
) : suspend (AwaitPointerEventScope) -> Unit {

    /**
     * The loop is a lambda with AwaitPointerEventScope as receiver and is called with scope, so
     * awaitPointerEvent can suspend there.
     */
    override suspend fun invoke(scope: AwaitPointerEventScope) {
        // AwaitPointerEventScope ограничивает приостановку: ждать события можно
        // только в лямбде, где он сам является получателем.
        val loop: suspend AwaitPointerEventScope.() -> Unit = {
            while (true) {
                val event = awaitPointerEvent()
                // Only the first pointer change is used; events without changes are skipped.
                val change = event.changes.firstOrNull() ?: continue
                val pos = change.position
                when (event.type) {
                    PointerEventType.Scroll -> {
                        val direction = change.scrollDelta.y
                        if (direction != 0f) {
                            // Scrolling up (negative y) zooms in by 1.15 around the pointer;
                            // scrolling down multiplies by about 0.87. Zero vertical delta leaves
                            // the zoom unchanged, but the event is still consumed.
                            viewport.zoomAround(pos, if (direction < 0f) 1.15f else 1f / 1.15f)
                        }
                        change.consume()
                    }
                    PointerEventType.Press -> {
                        onInteract()
                        last.set(pos)
                        val texel = viewport.texelAt(pos)
                        when {
                            // Right or middle button wins over left, so pressing both starts
                            // panning and not a stroke.
                            event.buttons.isSecondaryPressed || event.buttons.isTertiaryPressed ->
                                panning.set(true)

                            // A left press outside the texture (null texel) does nothing. With Alt
                            // held it samples the color; otherwise it opens a stroke.
                            event.buttons.isPrimaryPressed && texel != null ->
                                if (event.keyboardModifiers.isAltPressed) {
                                    state.pickColor(texel.first, texel.second)
                                } else {
                                    state.beginStroke(texel.first, texel.second)
                                    painting.set(true)
                                }
                        }
                        change.consume()
                    }
                    PointerEventType.Move -> {
                        val texel = viewport.texelAt(pos)
                        hover.value = texel
                        if (panning.get() == true) {
                            // Panning moves the offset by the pointer delta since the last event,
                            // e.g. last (100, 100) and pos (110, 95) shift it by (10, −5).
                            viewport.offset = viewport.offset + (pos - (last.get() ?: Offset.Zero))
                        }
                        if (painting.get() == true && texel != null) {
                            // Stroke segments are added only while the pointer is over a texel, so
                            // moving off the texture pauses painting without ending the stroke.
                            state.strokeTo(texel.first, texel.second)
                        }
                        // Stored after both uses, so the next Move measures its delta from this
                        // position.
                        last.set(pos)
                    }
                    PointerEventType.Release -> {
                        // The stroke ends only when the left button is no longer held, so
                        // releasing another button mid-stroke keeps painting active.
                        if (painting.get() == true && !event.buttons.isPrimaryPressed) {
                            painting.set(false)
                            state.endStroke()
                        }
                        if (panning.get() == true &&
                            !event.buttons.isSecondaryPressed && !event.buttons.isTertiaryPressed
                        ) {
                            panning.set(false)
                        }
                    }
                    // Leaving the canvas clears the hover, which removes the cursor marks on the
                    // next draw.
                    PointerEventType.Exit -> hover.value = null
                }
            }
        }
        loop(scope)
    }
}
