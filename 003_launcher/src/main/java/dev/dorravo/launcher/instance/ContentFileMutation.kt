package dev.dorravo.launcher.instance

/**
 * A content file's move from [oldRelativePath] to [newRelativePath], identified
 * by its [projectId] and [versionId].
 */
data class ContentFileMutation(
    val projectId: String,
    val versionId: String,
    /** Relative path of the file before the move. */
    val oldRelativePath: String,
    /** Relative path of the file after the move. */
    val newRelativePath: String,
)
