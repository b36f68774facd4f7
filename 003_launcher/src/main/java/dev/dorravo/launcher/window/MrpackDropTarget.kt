/*
 * Lets the user drop .mrpack files anywhere on the launcher window to import them. One listener
 * serves the window and, on a later event-queue pass, every descendant that lacks a drop target.
 * Drags toggle the service's drag-active flag, and a drop filters the files by extension and
 * imports each one in a coroutine on the given scope.
 */
package dev.dorravo.launcher.window

import dev.dorravo.launcher.LauncherService
import dev.dorravo.launcher.errors.ErrorFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.awt.datatransfer.DataFlavor
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDragEvent
import java.awt.dnd.DropTargetDropEvent
import java.awt.dnd.DropTargetEvent
import java.io.File
import javax.swing.SwingUtilities

// Принимает перетаскивание .mrpack файлов на окно
fun attachMrpackDropTarget(
    window: Window,
    service: LauncherService,
    scope: CoroutineScope,
) {
    val listener = object : DropTargetAdapter() {
        override fun dragEnter(event: DropTargetDragEvent) {
            // Rechecked on every move, which keeps the flag in step with the pointer.
            if (event.acceptMrpackDrag()) {
                service.setMrpackDragActive(true)
            } else {
                service.setMrpackDragActive(false)
                event.rejectDrag()
            }
        }

        override fun dragOver(event: DropTargetDragEvent) {
            if (event.acceptMrpackDrag()) {
                service.setMrpackDragActive(true)
            } else {
                service.setMrpackDragActive(false)
                event.rejectDrag()
            }
        }

        override fun dragExit(event: DropTargetEvent) {
            service.setMrpackDragActive(false)
        }

        override fun drop(event: DropTargetDropEvent) {
            // Cleared first so the highlight ends even when the drop is rejected.
            service.setMrpackDragActive(false)
            if (!event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                event.rejectDrop()
                return
            }
            // The drop is accepted before the data is read. Files without the mrpack extension are
            // then skipped silently, and a list with no such files launches nothing.
            event.acceptDrop(DnDConstants.ACTION_COPY)
            runCatching {
                @Suppress("UNCHECKED_CAST")
                val files = (event.transferable.getTransferData(DataFlavor.javaFileListFlavor)!! as List<File>)
                    .filter { it.extension.equals("mrpack", true) }

                // Each file gets its own coroutine, so imports run independently and one failure
                // leaves the rest running.
                files.forEach { file ->
                    scope.launch {
                        // Failures that the filter deems ignorable are dropped without a report.
                        runCatching { service.importMrpack(file.toPath()) }
                            .onFailure { if (!ErrorFilter.isIgnorable(it)) service.reportError("Import mrpack ${file.name}", it) }
                    }
                }
            }.onFailure {
                service.reportError("Drop mrpack", it)
            }
            // The drop is reported as complete even when reading the list failed above.
            event.dropComplete(true)
        }
    }

    window.dropTarget = DropTarget(window, DnDConstants.ACTION_COPY, listener, true)

    // Drag-and-drop should happen anywhere in the launcher window, not only over a specific panel.
    // Recursively attach the drop target to all child components once the layout is built.
    SwingUtilities.invokeLater {
        // Deferred to the event queue, so children added before that pass get targets and
        // components added later do not.
        attachDropTargetRecursive(window, listener)
    }
}

private fun DropTargetDragEvent.acceptMrpackDrag(): Boolean {
    if (!isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return false
    // If the list cannot be read mid-drag, the drag is accepted and the extension filter waits for
    // the drop.
    val files = runCatching {
        @Suppress("UNCHECKED_CAST")
        transferable.getTransferData(DataFlavor.javaFileListFlavor)!! as List<File>
    }.getOrElse { return true }
    return files.any { it.extension.equals("mrpack", true) }
}

private fun attachDropTargetRecursive(component: Component, adapter: DropTargetAdapter) {
    // Keep a drop target that a component already has.
    if (component.dropTarget == null) {
        component.dropTarget = DropTarget(component, DnDConstants.ACTION_COPY, adapter, true)
    }

    // Recurses even below components that kept their own target.
    if (component is Container) {
        for (child in component.components) {
            attachDropTargetRecursive(child, adapter)
        }
    }
}
