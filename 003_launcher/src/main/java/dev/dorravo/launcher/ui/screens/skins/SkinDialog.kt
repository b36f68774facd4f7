/*
 * Names each dialog of the skins screen as one sealed case, holding the skin or data that dialog
 * acts on.
 */
package dev.dorravo.launcher.ui.screens.skins

import dev.dorravo.launcher.profile.MySkinSubmission
import dev.dorravo.launcher.skins.LocalSkin

/** Routed dialogs. [DiscardEdits] carries the interrupted action as a continuation. */
internal sealed interface SkinDialog {
    data class Rename(val skin: LocalSkin) : SkinDialog
    /**
     * Generated equality compares png by array reference, not by content.
     */
    data class Publish(val png: ByteArray, val name: String, val slim: Boolean) : SkinDialog
    data class DeleteLocal(val skin: LocalSkin) : SkinDialog
    data class DeleteSubmission(val skin: MySkinSubmission) : SkinDialog
    data class DiscardEdits(val then: () -> Unit) : SkinDialog
}
