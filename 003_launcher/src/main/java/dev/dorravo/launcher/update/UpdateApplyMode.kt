package dev.dorravo.launcher.update

/** How an update is applied. */
enum class UpdateApplyMode {
    /** Replace the installed file tree with the package contents. */
    TREE_REPLACE,

    /** Run an Inno Setup installer silently. */
    INNO_SILENT,

    /** Open the package externally. */
    OPEN_PACKAGE,
}
