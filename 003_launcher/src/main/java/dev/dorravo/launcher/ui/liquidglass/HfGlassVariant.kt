/*
 * Selects which blur, refraction, shadow and fill values hfGlassSurface applies.
 */
package dev.dorravo.launcher.ui.liquidglass

enum class HfGlassVariant {
    Card,
    Sidebar,
    Chrome,
    Field,
    Chip,
    ChipSelected,
    Menu,
}
