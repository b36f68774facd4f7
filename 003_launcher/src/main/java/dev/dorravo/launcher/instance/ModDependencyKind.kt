package dev.dorravo.launcher.instance

import kotlinx.serialization.Serializable

/**
 * The kind of dependency relationship a mod has to another mod.
 */
@Serializable
enum class ModDependencyKind {
    REQUIRED,
    OPTIONAL,
    INCOMPATIBLE,
    EMBEDDED,
    ;

    companion object {
        /**
         * Matching ignores case, and any unrecognised or empty string maps to REQUIRED.
         */
        fun fromString(s: String): ModDependencyKind = when (s.lowercase()) {
            "optional" -> OPTIONAL
            "incompatible" -> INCOMPATIBLE
            "embedded" -> EMBEDDED
            else -> REQUIRED
        }
    }
}
