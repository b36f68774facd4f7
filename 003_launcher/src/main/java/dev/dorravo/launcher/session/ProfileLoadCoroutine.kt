/*
 * Fetches the account's profile by username and writes the snapshot, sync time and any status
 * message into AuthSessionManager state. The unchanged Result is returned to the caller.
 */
package dev.dorravo.launcher.session

import dev.dorravo.launcher.auth.LauncherAccount
import dev.dorravo.launcher.profile.PlayerProfileSnapshot
import dev.dorravo.launcher.profile.ProfileClient
import dev.dorravo.launcher.storage.ExceptionUtils
import kotlinx.coroutines.CoroutineScope

/**
 * Loads profile data for the given account and reports the outcome to the session manager.
 */
internal class ProfileLoadCoroutine(
    private val client: ProfileClient,
    private val account: LauncherAccount,
    private val manager: AuthSessionManager,
) : suspend (CoroutineScope) -> Result<PlayerProfileSnapshot?> {
    override suspend fun invoke(scope: CoroutineScope): Result<PlayerProfileSnapshot?> {
        val result = runCatching { client.fetchProfile(account.username) }
        result.onSuccess { snapshot ->
            manager.profileState.value = snapshot
            manager.lastSyncTime = System.currentTimeMillis()
            // A null snapshot still counts as a sync: the profile is cleared and the time is
            // updated, plus a not-found message.
            if (snapshot == null) {
                manager.statusMessageState.value = "Профиль не найден"
            }
        }
        result.onFailure { error ->
            if (ExceptionUtils.isCancellation(error)) return@onFailure
            manager.statusMessageState.value = error.message ?: "Не удалось загрузить профиль"
        }
        return result
    }
}
