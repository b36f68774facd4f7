package dev.dorravo.launcher.ui.components

/** Estilo visual del badge. */
enum class HfBadgeStyle { Soft, Solid, Overlay }
