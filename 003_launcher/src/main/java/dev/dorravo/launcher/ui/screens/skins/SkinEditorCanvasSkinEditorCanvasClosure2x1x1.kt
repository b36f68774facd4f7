package dev.dorravo.launcher.ui.screens.skins

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed
import java.util.concurrent.atomic.AtomicReference

/**
 * Обработка событий указателя на холсте редактора: масштаб колесом, панорамирование
 * средней/правой кнопкой, рисование и пипетка левой, подсветка пикселя под курсором.
 */
internal class SkinEditorCanvasSkinEditorCanvasClosure2x1x1(
    private val viewport: EditorViewport,
    private val onInteract: () -> Unit,
    private val last: AtomicReference<Offset?>,
    private val panning: AtomicReference<Boolean?>,
    private val state: SkinEditorState,
    private val painting: AtomicReference<Boolean?>,
    private val hover: MutableState<Pair<Int, Int>?>,
) : suspend (AwaitPointerEventScope) -> Unit {

    override suspend fun invoke(scope: AwaitPointerEventScope) {
        // AwaitPointerEventScope ограничивает приостановку: ждать события можно
        // только в лямбде, где он сам является получателем.
        val loop: suspend AwaitPointerEventScope.() -> Unit = {
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull() ?: continue
                val pos = change.position
                when (event.type) {
                    PointerEventType.Scroll -> {
                        val direction = change.scrollDelta.y
                        if (direction != 0f) {
                            viewport.zoomAround(pos, if (direction < 0f) 1.15f else 1f / 1.15f)
                        }
                        change.consume()
                    }
                    PointerEventType.Press -> {
                        onInteract()
                        last.set(pos)
                        val texel = viewport.texelAt(pos)
                        when {
                            event.buttons.isSecondaryPressed || event.buttons.isTertiaryPressed ->
                                panning.set(true)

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
                            viewport.offset = viewport.offset + (pos - (last.get() ?: Offset.Zero))
                        }
                        if (painting.get() == true && texel != null) {
                            state.strokeTo(texel.first, texel.second)
                        }
                        last.set(pos)
                    }
                    PointerEventType.Release -> {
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
                    PointerEventType.Exit -> hover.value = null
                }
            }
        }
        loop(scope)
    }
}
