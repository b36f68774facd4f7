package dev.dorravo.launcher.ui.state

/** Where the shown skin came from. */
enum class SkinOrigin { Custom, Mojang, Default }
