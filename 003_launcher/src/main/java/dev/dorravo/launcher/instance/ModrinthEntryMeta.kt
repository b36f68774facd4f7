/*
 * Holds the listing fields for one entry and builds its page URL from project type and slug.
 * withVersionId makes a copy that changes only the version.
 */
package dev.dorravo.launcher.instance

data class ModrinthEntryMeta(
    val projectId: String,
    val title: String,
    val slug: String,
    val projectType: String,
    val iconUrl: String?,
    val versionId: String?,
) {
    val projectUrl: String
        get() = "https://modrinth.com/$projectType/$slug"

    /**
     * Passing null clears the version id.
     */
    fun withVersionId(newVersionId: String?): ModrinthEntryMeta = copy(versionId = newVersionId)
}
