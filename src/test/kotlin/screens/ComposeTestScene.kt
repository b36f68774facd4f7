/*
 * Wraps an ImageComposeScene for screen tests. settle drives frames on a synthetic clock while
 * real time passes, and the lookup helpers read text from the unmerged semantics tree. click and
 * type act on a node found by its text or by being editable. Both then settle briefly, so the
 * recomposition they cause is visible to the next query. The scene is released through close,
 * which the tests reach with use.
 */
package screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density

/** A headless Compose scene: the real composables, drawn into an image, found by their text and clicked. */
@OptIn(ExperimentalComposeUiApi::class)
class ComposeTestScene(content: @Composable () -> Unit) : AutoCloseable {
    /**
     * A fixed 1280×1600 canvas at density 1, so one dp is one pixel in node bounds and pointer
     * offsets.
     */
    private val scene = ImageComposeScene(1280, 1600, Density(1f), content = content)
    private var frameNanos = 0L

    /** Draws frames for [millis] of real time, so effects, delays and state changes settle. */
    fun settle(millis: Long = 300) {
        val end = System.currentTimeMillis() + millis
        do {
            // The scene clock moves 16 ms per frame while the loop sleeps 16 ms of real time, so
            // animations run about as fast as real time. The do-while renders at least one frame
            // even for millis 0.
            frameNanos += 16_000_000L
            scene.render(frameNanos)
            Thread.sleep(16)
        } while (System.currentTimeMillis() < end)
    }

    private fun nodes(): List<SemanticsNode> =
        scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }

    fun texts(): List<String> =
        nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun hasText(text: String): Boolean = texts().any { it.equals(text, ignoreCase = true) }

    fun click(text: String) {
        // Unlike hasText, this match is exact and case-sensitive. When several nodes share the
        // text, the first in tree order is clicked.
        val node = nodes().firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
            ?: error("no node with text '$text' among ${texts()}")
        // The pointer goes to the centre of the node's bounds in root coordinates, which are the
        // scene's pixel coordinates.
        val at: Offset = node.boundsInRoot.center
        // Enter and Move come before Press, so hover-aware components know where the pointer is
        // before the press, as with a real mouse.
        scene.sendPointerEvent(PointerEventType.Enter, at)
        scene.sendPointerEvent(PointerEventType.Move, at)
        scene.sendPointerEvent(
            PointerEventType.Press, at,
            buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary,
        )
        scene.sendPointerEvent(PointerEventType.Release, at, button = PointerButton.Primary)
        settle(100)
    }

    /** Types [text] at the cursor of the only text field on the scene, as a keyboard would. */
    fun type(text: String) {
        // single throws when there is no editable field or more than one. So type works only on
        // screens with exactly one text field.
        val field = nodes().single { SemanticsProperties.EditableText in it.config }
        field.config[SemanticsActions.InsertTextAtCursor].action!!(AnnotatedString(text))
        settle(100)
    }

    override fun close() = scene.close()
}
