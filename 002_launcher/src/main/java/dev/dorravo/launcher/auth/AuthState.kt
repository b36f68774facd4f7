/*
 * Four closed states; only Valid carries a username, so when-expressions stay exhaustive.
 */
package dev.dorravo.launcher.auth

sealed interface AuthState {
    data object Empty : AuthState

    data class Valid(val username: String) : AuthState

    data object InvalidFormat : AuthState

    data object Reserved : AuthState
}
