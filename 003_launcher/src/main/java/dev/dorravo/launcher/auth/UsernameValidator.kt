package dev.dorravo.launcher.auth

/**
 * Validates launcher usernames.
 *
 * Rules:
 * - 3-16 characters
 * - Only letters, numbers, underscore (_)
 * - Case-insensitive reserved names check
 */
internal object UsernameValidator {
    /**
     * Anchored and ASCII-only: "ab" and "name-1" fail, "Ab_12" passes.
     */
    private val USERNAME_REGEX = Regex("^[a-zA-Z0-9_]{3,16}$")

    /** Reserved names, compared in lower case. */
    private val RESERVED_NAMES = setOf("player", "steve")

    /**
     * Validates a username and returns the result.
     * @param input Raw username input (may be blank)
     * @return the check result, with the trimmed username if valid
     */
    @JvmStatic
    fun validate(input: String): UsernameCheckResult {
        val trimmed = input.trim()

        // Checked before the regex so whitespace-only input reports Empty, not InvalidFormat.
        if (trimmed.isBlank()) {
            return UsernameCheckResult.Empty
        }

        if (!USERNAME_REGEX.matches(trimmed)) {
            return UsernameCheckResult.InvalidFormat
        }

        // Runs only on well-formed names; "STEVE" and "Steve" are both Reserved.
        val lower = trimmed.lowercase()
        if (lower in RESERVED_NAMES) {
            return UsernameCheckResult.Reserved
        }

        return UsernameCheckResult.Valid(username = trimmed)
    }
}
