/*
 * Function object that, when invoked, makes its held catalog pick the controller's current
 * selection.
 */
package dev.dorravo.launcher.ui.screens.skins

internal class SelectCatalogSkin(
    private val controller: SkinsController,
    private val catalog: SkinPick.Catalog,
) : () -> Unit {
    override fun invoke() {
        controller.selected = catalog
    }
}
