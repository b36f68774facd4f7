package dev.dorravo.launcher.java

object MinecraftJavaRequirements {
    val KNOWN_MAJORS = listOf(8, 11, 17, 21, 25)

    /** Majors the launcher can download automatically. */
    val DOWNLOADABLE_MAJORS = setOf(8, 17, 21, 25)

    /** Whether a download package is offered for the given Java major. */
    fun hasDownloadPackage(major: Int): Boolean = major in DOWNLOADABLE_MAJORS

    /**
     * Uses the version.json major when it is a known one; otherwise derives the
     * required Java major from the MC id.
     */
    fun requiredMajor(mcVersion: String, versionJsonMajor: Int? = null): Int {
        // A version.json major outside KNOWN_MAJORS, such as 16, is ignored, and the MC id is
        // parsed instead.
        versionJsonMajor?.takeIf { it in KNOWN_MAJORS }?.let { return it }

        val segments = mcVersion.substringBefore('-').split('.')
        // An id whose first segment is not numeric falls back to 21.
        val major = segments.getOrNull(0)?.toIntOrNull() ?: return 21

        // Ids with a leading number of 26 or more need 25. Any other number besides 1 gets 21.
        if (major >= 26) {
            return 25
        }
        if (major != 1) {
            return 21
        }

        val minor = segments.getOrNull(1)?.toIntOrNull() ?: 0
        val patch = segments.getOrNull(2)?.substringBefore('-')?.toIntOrNull() ?: 0

        // For example, 1.16.5 needs 8, 1.20.4 needs 17, and 1.20.5 or 1.21 needs 21.
        return when {
            minor < 17 -> 8
            minor == 17 -> 17
            minor < 20 -> 17
            minor == 20 && patch < 5 -> 17
            else -> 21
        }
    }

    fun requiredMajorsForVersions(mcVersions: Collection<String>): Set<Int> =
        mcVersions.map(::requiredMajor).toSet()
}
