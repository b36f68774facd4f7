/*
 * Username check outcomes: three rejection singletons, and Valid, which carries the accepted name.
 */
package dev.dorravo.launcher.auth

/**
 * Result of username validation.
 */
sealed interface UsernameCheckResult {
    data object Empty : UsernameCheckResult
    data object InvalidFormat : UsernameCheckResult
    data object Reserved : UsernameCheckResult
    data class Valid(val username: String) : UsernameCheckResult
}
