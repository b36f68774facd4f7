/*
 * Suspend task that creates an API client from the server URL and access token and calls logout;
 * runCatching drops any exception it throws.
 */
package dev.dorravo.launcher

import dev.dorravo.launcher.profile.LauncherApiClient

import kotlinx.coroutines.CoroutineScope

class ProfileCreationTask(
    private val serverUrl: String,
    private val accessToken: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Best-effort only: failures are ignored.
        runCatching { LauncherApiClient(serverUrl, accessToken).logout() }
    }
}
