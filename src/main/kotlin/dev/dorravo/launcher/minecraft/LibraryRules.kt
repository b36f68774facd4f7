/*
 * Decides whether a version-json library applies to this machine by walking its rules in order. It
 * also maps the host OS to the OS names and native classifiers the version json uses.
 */
package dev.dorravo.launcher.minecraft

/** Evaluates Mojang allow/disallow rules against this machine. */
object RuleEvaluator {
    fun currentOsName(): String {
        val os = System.getProperty("os.name").lowercase()
        return when {
            os.contains("win") -> "windows"
            os.contains("mac") || os.contains("darwin") -> "osx"
            else -> "linux"
        }
    }

    /**
     * The last matching rule wins, and a non-empty list with no match gives false. Example:
     * [allow, disallow os=osx] gives true on Linux and false on macOS.
     */
    fun allowed(rules: List<LibraryRule>?): Boolean {
        if (rules.isNullOrEmpty()) return true
        var allowed = false
        for (rule in rules) {
            if (matches(rule)) allowed = rule.action == "allow"
        }
        return allowed
    }

    private fun matches(rule: LibraryRule): Boolean {
        val os = rule.os ?: return true
        if (os.name != null && os.name != currentOsName()) return false
        if (os.arch != null) {
            val arch = System.getProperty("os.arch").lowercase()
            val is32 = arch == "x86" || arch == "i386" || arch == "i686"
            // Only "x86" is checked, so any other arch value matches on every architecture.
            if (os.arch == "x86" && !is32) return false
        }
        return true
    }
}

object LibraryRules {
    fun isAllowed(library: Library): Boolean = RuleEvaluator.allowed(library.rules)

    fun applies(library: Library): Boolean = isAllowed(library)

    /** Classifier of the native jars for this OS (e.g. natives-linux). */
    fun currentClassifier(): String = when (RuleEvaluator.currentOsName()) {
        "windows" -> "natives-windows"
        "osx" -> "natives-osx"
        else -> "natives-linux"
    }

    fun nativesClassifier(): String = currentClassifier()
}
